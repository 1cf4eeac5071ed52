// Stand-in for Trinea's AutoScrollViewPager (android-auto-scroll-view-pager): a support-v4
// ViewPager that moves to the next page every interval and, when cycling, from the last page
// back to the first. No registry serves it (see README); only the members the app calls.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {

	private long interval = 1500;
	private boolean isCycle = true;
	private final Handler handler = new Handler();

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts (or restarts) moving one page every interval. Without an adapter nothing moves
	 * until one is set.
	 */
	public void startAutoScroll() {
		handler.removeCallbacks(scrollRunnable);
		handler.postDelayed(scrollRunnable, interval);
	}

	public void stopAutoScroll() {
		handler.removeCallbacks(scrollRunnable);
	}

	/**
	 * @param interval milliseconds between two moves
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * @param isCycle true: after the last page comes the first one; false: stays on the last page
	 */
	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (isCycle) {
			setCurrentItem(0, false);
		}
	}
}
