/*
 * Adds paging to a ListView that listens to its own scrolling. onScroll records whether the last
 * row (the footer) is on screen; when scrolling stops there, onScrollStateChanged shows the
 * loading row and calls onLoad once. Further calls wait until loadComplete clears isLoading and
 * hides the row. The footer uses the same layout as LoadListView's, and only its loading part is
 * ever shown.
 */
package com.valvatra.newfoxlife.userControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valvatra.newfoxlife.R;

/**
 * 滑到底部时加载更多的ListView (circle detail topics). The footer shows only "正在加载" while a
 * load runs; loadComplete() hides it again. There is no "all loaded" state: when nothing is left
 * the caller answers onLoad() with loadComplete() at once.
 */
public class MyLoadListView extends ListView implements AbsListView.OnScrollListener {

	private View footer;
	private View loadLayout;

	private int totalItemCount;
	private int lastVisibleItem;
	/**
	 * True from the onLoad call until loadComplete; it keeps repeated stops at the end from
	 * calling onLoad again.
	 */
	private boolean isLoading = false;

	private LoadListView.ILoadListener iLoadListener;

	public MyLoadListView(Context context) {
		super(context);
		initView(context);
	}

	public MyLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		footer = LayoutInflater.from(context).inflate(R.layout.post_member_list_load_footer, null);
		loadLayout = footer.findViewById(R.id.load_layout);
		// Both other footer states are hidden for good; only loadLayout is switched later.
		footer.findViewById(R.id.load_completion_layout).setVisibility(View.GONE);
		footer.findViewById(R.id.all_load_completion_layout).setVisibility(View.GONE);
		loadLayout.setVisibility(View.GONE);
		// The footer still counts in totalItemCount, so the end is reached when the footer itself
		// comes into view.
		addFooterView(footer, null, false);
		// If a caller later sets a scroll listener, it replaces this one and paging stops.
		setOnScrollListener(this);
	}

	public void setInterface(LoadListView.ILoadListener iLoadListener) {
		this.iLoadListener = iLoadListener;
	}

	/**
	 * 加载结束，隐藏底部的“正在加载”
	 */
	public void loadComplete() {
		isLoading = false;
		loadLayout.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 10 and 6 visible give 16; with 16 rows including the footer, the
		// end is on screen.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The idle check means a fling past the end triggers only when it stops.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			// Without a listener nothing happens, and isLoading stays false.
			if (!isLoading && iLoadListener != null) {
				isLoading = true;
				loadLayout.setVisibility(View.VISIBLE);
				iLoadListener.onLoad();
			}
		}
	}
}
