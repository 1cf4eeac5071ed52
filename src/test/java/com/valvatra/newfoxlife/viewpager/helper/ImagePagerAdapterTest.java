/*
 * Opens MainActivity against the started backend and taps the advert pages in the Life tab's
 * pager, checking which activity each tap starts and with what data. A second test checks
 * RecyclingPagerAdapter alone: a view handed to destroyItem must come back as convertView for a
 * later position, attached to the container again.
 */
package com.valvatra.newfoxlife.viewpager.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvatra.newfoxlife.CircleDetailActivity;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.WebViewActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Life tab's adverts: a tap opens a screen of the app with its parameters, or a web page. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerAdapterTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/** The page the pager shows. */
	private static View shown(ViewPager pager) {
		// Pages lie side by side, so the shown one has its left edge at the pager's scroll offset;
		// no match fails the test.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	@Test
	public void advertsOpenAScreenWithItsParametersOrAWebPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager adverts = (ViewPager) main.findViewById(R.id.vp_life_mian);
		FoxTestSupport.idleUntil(() -> adverts.getAdapter() instanceof ImagePagerAdapter && adverts.getChildCount() > 0);
		// Rounds the position down to a multiple of 3, e.g. 1000 becomes 999, which the test takes
		// as seed advert 0.
		int first = adverts.getCurrentItem() - adverts.getCurrentItem() % 3;

		// seed advert 0: intentType 2, a page of the backend
		adverts.setCurrentItem(first, false);
		FoxTestSupport.idleFor(50);
		shown(adverts).performClick();
		// peek keeps the intent queued so followStarted can build the web screen and the WebView's
		// last loaded URL can be checked.
		Intent web = shadowOf(main).peekNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		WebViewActivity page = (WebViewActivity) FoxTestSupport.followStarted(main);
		WebView view = (WebView) page.findViewById(R.id.webView);
		assertEquals("http://localhost:8765/files/welcome.html", shadowOf(view).getLastLoadedUrl());

		// seed advert 1: intentType 1, CircleDetailActivity with circle_id 3
		adverts.setCurrentItem(first + 1, false);
		FoxTestSupport.idleFor(50);
		shown(adverts).performClick();
		// getNextStartedActivity consumes the intent; only its target class and circle_id extra
		// are checked.
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertEquals(CircleDetailActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("3", screen.getStringExtra("circle_id"));
	}

	@Test
	public void aDestroyedPageIsReusedForTheNextOne() {
		RecyclingPagerAdapter adapter = new RecyclingPagerAdapter() {
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup container) {
				// Returns the given convertView when there is one, so reuse shows up as the same
				// object.
				return convertView != null ? convertView : new ImageView(container.getContext());
			}

			@Override
			public int getCount() {
				return 5;
			}
		};
		FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
		Object page0 = adapter.instantiateItem(container, 0);
		// The view destroyed for position 0 must come back for position 3, and be attached to the
		// container again.
		adapter.destroyItem(container, 0, page0);
		Object page3 = adapter.instantiateItem(container, 3);
		assertSame(page0, page3);
		assertSame(container, ((View) page3).getParent());
	}
}
