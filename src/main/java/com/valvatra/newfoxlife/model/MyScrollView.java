package com.valvatra.newfoxlife.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView nested in another ScrollView under an advert strip. While the outer view still shows
 * part of the strip, the outer view scrolls; once the strip is scrolled away, this view scrolls
 * its own content, and pulling down at its top hands the scroll back to the outer view so the
 * strip comes back.
 */
public class MyScrollView extends ScrollView {

	private ScrollView parentScrollView;
	/**
	 * Height of the content above this view in the outer ScrollView (the advert strip).
	 */
	private int parentTopHeight;
	private float lastY;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called by the host when a touch on the outer ScrollView ends.
	 * @param parent the outer ScrollView
	 * @param height the height of what lies above this view in it
	 */
	public void forParentCall(ScrollView parent, int height) {
		this.parentScrollView = parent;
		this.parentTopHeight = height;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (parentScrollView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				// The strip is scrolled away: keep the outer view from taking this gesture.
				parentScrollView.requestDisallowInterceptTouchEvent(parentScrollView.getScrollY() >= parentTopHeight);
				break;
			case MotionEvent.ACTION_MOVE:
				float y = ev.getRawY();
				// At the top of this view and pulled down: let the outer view scroll again.
				if (getScrollY() == 0 && y > lastY) {
					parentScrollView.requestDisallowInterceptTouchEvent(false);
				}
				lastY = y;
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
