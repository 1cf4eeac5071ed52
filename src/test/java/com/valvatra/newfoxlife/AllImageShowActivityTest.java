/*
 * Opens AllImageShowActivity on two image URLs served by the test backend, passed as a map holding
 * a "tmap" list of "path" entries. It waits for the first page's PhotoView to hold its drawable
 * and be laid out. It then zooms that page by a synthetic double tap and swipes the pager with
 * synthetic touch events. The horizontal scale of the image matrix is the measure: it is read
 * after fitting and again after the double tap.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valvatra.newfoxlife.photoview.PhotoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A post's images full-screen: zoom one by a double tap, swipe to the next. */
@RunWith(RobolectricTestRunner.class)
public class AllImageShowActivityTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/**
	 * Entry MSCALE_X of the 3x3 image matrix is the horizontal scale applied to the drawable.
	 */
	private static float scale(ImageView v) {
		float[] values = new float[9];
		v.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Every event gets its own down time and event time; the same down time must be passed for all
	 * events of one gesture.
	 */
	private static void touch(View v, int action, long down, long at, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void zoomThenSwipeToTheNextImage() {
		List<Map<String, Object>> paths = new ArrayList<Map<String, Object>>();
		for (String name : new String[] { "adv_welcome.png", "adv_circle.png" }) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("path", "http://localhost:8765/img/m/" + name);
			paths.add(m);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("tmap", paths);
		// "index" picks the page shown first; 0 is the first of the two images.
		Intent intent = new Intent().putExtra("map", map).putExtra("index", 0);
		AllImageShowActivity show = Robolectric.buildActivity(AllImageShowActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) show.findViewById(R.id.imageView_all_show_max_image_vp);
		PhotoView[] first = new PhotoView[1];
		FoxTestSupport.idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View v = pager.getChildAt(i);
				// The pager may already hold a neighbouring page; the one at left 0 with a
				// drawable and a nonzero width is the current, loaded image.
				if (v.getLeft() == 0 && ((ImageView) v).getDrawable() != null && v.getWidth() > 0) {
					first[0] = (PhotoView) v;
					return true;
				}
			}
			return false;
		});
		PhotoView photo = first[0];
		float fitted = scale(photo);
		// A fitted scale above 1 means the image was scaled up to fill the view, so doubling it is
		// easy to tell apart from the fitted state.
		assertTrue(fitted > 1f);

		// double tap in the middle zooms to the maximum (2x the fitted size)
		float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
		// Two taps of 50ms each, starting 150ms apart, form one double tap at the centre.
		long t = SystemClock.uptimeMillis();
		touch(photo, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(photo, MotionEvent.ACTION_UP, t, t + 50, x, y);
		touch(photo, MotionEvent.ACTION_DOWN, t + 150, t + 150, x, y);
		touch(photo, MotionEvent.ACTION_UP, t + 150, t + 200, x, y);
		// The zoom is animated, so the main looper is advanced until the animation has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2 * fitted, scale(photo), 0.01f);

		// a long swipe to the left pans the zoomed image to its edge, then turns the page
		t = SystemClock.uptimeMillis();
		float w = pager.getWidth();
		touch(pager, MotionEvent.ACTION_DOWN, t, t, w * 0.9f, y);
		// Twenty moves of 7% of the width each go from 0.9w to -0.5w, 1.4 widths in all: part of
		// this pans the zoomed image to its edge, and the rest drags the pager.
		for (int i = 1; i <= 20; i++) {
			touch(pager, MotionEvent.ACTION_MOVE, t, t + i * 10, w * (0.9f - i * 0.07f), y);
		}
		touch(pager, MotionEvent.ACTION_UP, t, t + 210, w * (0.9f - 1.4f), y);
		// Idling a second lets the page settle after the fling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, pager.getCurrentItem());
	}
}
