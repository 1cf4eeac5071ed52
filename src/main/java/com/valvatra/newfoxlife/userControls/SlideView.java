package com.valvatra.newfoxlife.userControls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.valvatra.newfoxlife.R;

/**
 * 可左滑显示删除按钮的列表项。The row content sits in view_content and the delete button (holder)
 * to its right, outside the row; sliding the row left scrolls the button in. ListViewCompat hands
 * the touches of the touched row to onRequireTouchEvent.
 */
public class SlideView extends LinearLayout {

	public interface OnSlideListener {
		/**
		 * @param view   the SlideView
		 * @param status 0: 已收起, 1: 开始滑动, 2: 已滑开
		 */
		void onSlide(View view, int status);
	}

	private static final int SLIDE_STATUS_OFF = 0;
	private static final int SLIDE_STATUS_START_SCROLL = 1;
	private static final int SLIDE_STATUS_ON = 2;

	// A move is a slide only when it is at least this many times wider than it is tall.
	private static final int TAN = 2;

	private LinearLayout mViewContent;
	private View mHolder;
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	private int mTouchSlop;

	private int mDownX;
	private int mDownY;
	private int mLastX;
	// 0: not decided yet, 1: sliding, -1: the list scrolls (not a slide)
	private int mGesture = 0;

	public SlideView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(getContext());
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		View.inflate(getContext(), R.layout.activity_listview_delete_slide_view_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mHolder = findViewById(R.id.holder);
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/**
	 * 收起 (does nothing when already closed).
	 */
	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/**
	 * Takes one touch event of the list, in the list's coordinates.
	 *
	 * @return true once the gesture is a horizontal slide of this row; the list must then neither
	 *         scroll nor click.
	 */
	boolean onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int holderWidth = mHolder.getWidth();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = x;
			mDownY = y;
			mLastX = x;
			mGesture = 0;
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mGesture == 0) {
				int dx = Math.abs(x - mDownX);
				int dy = Math.abs(y - mDownY);
				if (dx > mTouchSlop && dx >= dy * TAN) {
					mGesture = 1;
					mLastX = x;
				} else if (dy > mTouchSlop) {
					mGesture = -1;
				}
			}
			if (mGesture == 1) {
				int newScrollX = getScrollX() - (x - mLastX);
				if (newScrollX < 0) {
					newScrollX = 0;
				} else if (newScrollX > holderWidth) {
					newScrollX = holderWidth;
				}
				scrollTo(newScrollX, 0);
				mLastX = x;
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mGesture == 1) {
				mGesture = 0;
				// 滑过3/4就展开，否则收起
				int newScrollX = getScrollX() > holderWidth * 0.75 ? holderWidth : 0;
				smoothScrollTo(newScrollX);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, newScrollX == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
				}
				return true;
			}
			mGesture = 0;
			return false;
		}
		return false;
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
