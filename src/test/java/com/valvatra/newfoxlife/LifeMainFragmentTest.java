/*
 * Tests the Life tab of MainActivity and the all-circles and my-circles screens against the
 * backend replacement. rows reads the texts of every adapter row and is shared with the other test
 * classes. row finds a circle by its item id, scrolls to it, and returns the child the list really
 * laid out, so taps go through the views on screen. The tests cover a guest's default lists and
 * the advert pager moving on every 5 s, a user joining circle 5 and quitting it, and a join
 * checkbox that reverts after an error reply.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valvatra.newfoxlife.viewpager.helper.ImagePagerAdapter;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

/** The Life tab: adverts, the guest's and the user's circle lists, joining in all circles and quitting in my circles. */
@RunWith(RobolectricTestRunner.class)
public class LifeMainFragmentTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/** The texts of every row the list's adapter gives (rows off screen included). */
	static String rows(ListView list) {
		// A null adapter gives an empty string, and items that are null get no row built.
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				sb.append(FoxTestSupport.texts(adapter.getView(i, null, list)));
			}
		}
		return sb.toString();
	}

	/** The row of the item with this id, scrolled into view (a frame passes so the list lays out), or null. */
	static View row(ListView list, int id) {
		// Ids are compared as text, so an Integer 5 and a String "5" both match. After
		// setSelection, 20 ms of main-looper time lets the list lay out. The child index is the
		// position minus the first visible position: position 7 with row 3 first on screen gives
		// child 4.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Map && String.valueOf(((Map<?, ?>) item).get("id")).equals(String.valueOf(id))) {
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	@Test
	public void guestSeesDefaultCirclesRecommendedOnesAndCyclingAdverts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView joined = (ListView) main.findViewById(R.id.listview_life_main_joincrowd);
		ListView recommended = (ListView) main.findViewById(R.id.listview_life_main_recommendcrowd);
		// As a guest, the joined list shows the default circles and not 美食天地, and the recommended
		// list shows 美食天地 and 旅行日记.
		FoxTestSupport.idleUntil(() -> rows(joined).contains("富生活广场") && rows(recommended).contains("美食天地"));
		assertTrue(rows(joined).contains("新人报到"));
		assertFalse(rows(joined).contains("美食天地"));
		assertTrue(rows(recommended).contains("旅行日记"));

		AutoScrollViewPager adverts = (AutoScrollViewPager) main.findViewById(R.id.vp_life_mian);
		// The pager gets an ImagePagerAdapter only once the adverts have loaded.
		FoxTestSupport.idleUntil(() -> adverts.getAdapter() instanceof ImagePagerAdapter);
		int first = adverts.getCurrentItem();
		// The starting item must be a multiple of 3, and each 5 s of main-looper time must move
		// the pager on by exactly one.
		assertEquals(0, first % 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(first + 1, adverts.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(first + 2, adverts.getCurrentItem());
	}

	@Test
	public void userJoinsInAllCirclesSeesItInMyCirclesAndQuits() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13740000002", "pw", "生活");
		FoxTestSupport.signIn(login, "13740000002", "pw");
		String uid = String.valueOf(FoxTestSupport.userId(login));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView joined = (ListView) main.findViewById(R.id.listview_life_main_joincrowd);
		ListView recommended = (ListView) main.findViewById(R.id.listview_life_main_recommendcrowd);
		FoxTestSupport.idleUntil(() -> rows(joined).contains("新人报到") && rows(recommended).contains("美食天地"));
		assertFalse(rows(joined).contains("摄影爱好者"));

		// The all-circles entry opens AllCircleActivity, which is then built with followStarted.
		main.findViewById(R.id.linearlayout_life_main_all_crowd).performClick();
		Activity all = FoxTestSupport.followStarted(main);
		assertEquals(AllCircleActivity.class, all.getClass());
		ListView allList = (ListView) all.findViewById(R.id.show_all_circle_listView);
		FoxTestSupport.idleUntil(() -> row(allList, 5) != null);
		CheckBox box = (CheckBox) row(allList, 5).findViewById(R.id.all_circle_item_isAdd_imageButton);
		assertFalse(box.isChecked());
		// The box must be enabled again before it is checked: it must then be ticked, and
		// getMyGroups must list the circle.
		box.performClick();
		FoxTestSupport.idleUntil(() -> box.isEnabled());
		assertTrue(box.isChecked());
		assertTrue(FoxTestSupport.post("getMyGroups", "uid", uid).toString().contains("摄影爱好者"));

		// My circles is built directly, while the user is still signed in.
		MyCircleActivity mine = Robolectric.buildActivity(MyCircleActivity.class).setup().get();
		ListView myList = (ListView) mine.findViewById(R.id.show_my_circle_listView);
		FoxTestSupport.idleUntil(() -> row(myList, 5) != null);
		// Quitting must remove the circle from the list and also, after polling, from getMyGroups.
		row(myList, 5).findViewById(R.id.my_circle_item_exit_imageButton).performClick();
		FoxTestSupport.idleUntil(() -> !rows(myList).contains("摄影爱好者"));
		FoxTestSupport.idleUntil(() -> {
			try {
				return !FoxTestSupport.post("getMyGroups", "uid", uid).toString().contains("摄影爱好者");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void joinBoxRevertsWhenTheReplyFails() throws Exception {
		FoxTestSupport.signIn(FoxTestSupport.registerUser("13740000003", "pw", "失败"), "13740000003", "pw");
		AllCircleActivity all = Robolectric.buildActivity(AllCircleActivity.class).setup().get();
		ListView allList = (ListView) all.findViewById(R.id.show_all_circle_listView);
		FoxTestSupport.idleUntil(() -> row(allList, 4) != null);
		View shown = row(allList, 4);
		// the circle is gone on the server by the time the box is tapped: joining it answers an error
		((Map<String, Object>) shown.getTag()).put("id", "999999");
		CheckBox box = (CheckBox) shown.findViewById(R.id.all_circle_item_isAdd_imageButton);
		box.performClick();
		// The box ticks at once, and once it is enabled again after the error reply, it must be
		// unticked.
		assertTrue(box.isChecked());
		FoxTestSupport.idleUntil(() -> box.isEnabled());
		assertFalse(box.isChecked());
	}
}
