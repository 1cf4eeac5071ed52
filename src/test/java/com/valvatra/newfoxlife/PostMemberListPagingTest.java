/*
 * Tests paging of the circle member list. The test joins 21 new users to circle 5 through backend
 * calls and opens PostMemberListActivity for that circle. It then drags the list with synthetic
 * touch events until its last row is visible and expects a second page of rows. dragUp builds the
 * gesture and advances the main looper's clock so the fling and the load can run.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valvatra.newfoxlife.userControls.LoadListView;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A long list (a circle's members, 20 a page) loads its next page when scrolled to the end. */
@RunWith(RobolectricTestRunner.class)
public class PostMemberListPagingTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/** A finger drags the list up by most of its height. */
	static void dragUp(LoadListView list) {
		// All events share the down time t. Each move lands 20 ms later than the one before, and
		// the up event lands at t + 220.
		long t = SystemClock.uptimeMillis();
		// The drag starts at 90% of the list's height. For a 1000 px list, from is 900.
		float x = list.getWidth() / 2f, from = list.getHeight() * 0.9f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			// Each step moves up by 8% of from. With from 900, the moves reach 828, 756, and so on
			// to 180.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from - i * from * 0.08f, 0));
		}
		// Ten steps of 8% end at 20% of from, so the up event is at the last move's spot and the
		// finger travels 0.72 of the list's height.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, from * 0.2f, 0));
		// Advances the main looper's clock by three seconds so the fling settles and any page
		// request it set off can complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		for (int i = 0; i < 21; i++) {
			String phone = "1371000" + (1000 + i);
			int uid = FoxTestSupport.userId(FoxTestSupport.registerUser(phone, "pw", "成员" + i));
			FoxTestSupport.post("joinGroup", "id", "5", "uid", String.valueOf(uid));
		}
		// A page size of 1 keeps the reply small. recordCount still gives the circle's total
		// member count, which may include members besides the 21 just added.
		int members = FoxTestSupport.post("getGroupUsers", "id", "5", "pageSize", "1").getInt("recordCount");
		Intent intent = new Intent().putExtra("id", "5");
		PostMemberListActivity screen = Robolectric.buildActivity(PostMemberListActivity.class, intent).setup().get();
		LoadListView list = (LoadListView) screen.findViewById(R.id.post_member_list_listView);
		// the footer is the list's last row
		FoxTestSupport.idleUntil(() -> list.getCount() == 21);
		// Drags at most ten times, stopping as soon as the footer, the last position, is on
		// screen.
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			dragUp(list);
		}
		FoxTestSupport.idleUntil(() -> list.getCount() > 21);
		// The second page adds up to 20 more rows, plus the footer row. With 21 members the count
		// is 21 + 1 = 22; with 45 members it is 40 + 1 = 41.
		assertEquals(Math.min(members, 40) + 1, list.getCount());
	}
}
