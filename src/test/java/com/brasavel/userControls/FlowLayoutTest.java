/*
 * Lays three fixed-size children into a FlowLayout whose spacings come from XML attributes, then
 * checks the measured height and each child's position. The case chosen shows a child that would
 * overflow the row moving to the start of a new row, with the vertical spacing added between rows.
 */
package com.brasavel.userControls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valvatra.newfoxlife.FoxTestSupport;
import com.zentaria.framwork.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tag rows of the circle and topic screens. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@Test
	public void wrapsAChildThatDoesNotFitToASecondRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The spacings are given as attributes, as a layout file would give them: 10px between
		// items in a row and 6px between rows.
		FlowLayout flow = new FlowLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.horizontalSpacing, "10px").addAttribute(R.attr.verticalSpacing, "6px").build());
		View[] tags = new View[3];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = new View(activity);
			flow.addView(tags[i], new ViewGroup.LayoutParams(100, 40));
		}
		// The width is exact and the height unspecified, so the layout must work out its own
		// height from the rows.
		flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, 300, flow.getMeasuredHeight());

		// Trace at 300px: child 0 spans 0 to 100, child 1 starts at 100 + 10 = 110 and ends at
		// 210, and child 2 would end at 220 + 100 = 320 > 300, so it wraps. That makes two rows of
		// 40 with 6 between them: 86.
		assertEquals(40 + 6 + 40, flow.getMeasuredHeight());
		assertEquals(0, tags[0].getLeft());
		assertEquals(110, tags[1].getLeft());
		assertEquals(0, tags[1].getTop());
		assertEquals(0, tags[2].getLeft());
		// The second row starts one row height plus the vertical spacing down: 40 + 6 = 46.
		assertEquals(46, tags[2].getTop());
	}
}
