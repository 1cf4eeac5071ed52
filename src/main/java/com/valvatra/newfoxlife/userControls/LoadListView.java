package com.valvatra.newfoxlife.userControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valvatra.newfoxlife.R;

/**
 * 分页加载的ListView：滑到底部时显示“正在加载”并回调ILoadListener.onLoad()。
 * The footer row (post_member_list_load_footer) is always the last position, so getCount()
 * includes it.
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 加载更多的回调
	 */
	public interface ILoadListener {
		void onLoad();
	}

	/**
	 * The list uses its own OnScrollListener, so callers get the scroll values through this one.
	 */
	public interface IOnLoadListViewScrollListener {
		void onScrollStateChanged(AbsListView view, int scrollState);

		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private View footer;
	private View loadLayout;              // 正在加载
	private View loadCompletionLayout;    // 加载完成
	private View allLoadCompletionLayout; // 已全部加载

	private int totalItemCount;
	private int lastVisibleItem;
	private boolean isLoading = false;
	private boolean isAllLoaded = false;

	private ILoadListener iLoadListener;
	private IOnLoadListViewScrollListener scrollListener;

	public LoadListView(Context context) {
		super(context);
		initView(context);
	}

	public LoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		footer = LayoutInflater.from(context).inflate(R.layout.post_member_list_load_footer, null);
		loadLayout = footer.findViewById(R.id.load_layout);
		loadCompletionLayout = footer.findViewById(R.id.load_completion_layout);
		allLoadCompletionLayout = footer.findViewById(R.id.all_load_completion_layout);
		showFooter(null);
		// The footer is not an item: a tap on it never reaches the item click listener.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	/**
	 * Shows one of the footer's three states, or none.
	 */
	private void showFooter(View state) {
		loadLayout.setVisibility(state == loadLayout ? View.VISIBLE : View.GONE);
		loadCompletionLayout.setVisibility(state == loadCompletionLayout ? View.VISIBLE : View.GONE);
		allLoadCompletionLayout.setVisibility(state == allLoadCompletionLayout ? View.VISIBLE : View.GONE);
	}

	public void setInterface(ILoadListener iLoadListener) {
		this.iLoadListener = iLoadListener;
	}

	public void setOnLoadListViewScrollListener(IOnLoadListViewScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * 一次加载结束：new rows are in. Safe to call when no load is running (callers also call it
	 * after binding a first page, e.g. after a refresh or a change of filter), so it also ends an
	 * earlier "all loaded": the next scroll to the end asks onLoad() again, and a caller with
	 * nothing left answers with allLoadComplete().
	 */
	public void loadComplete() {
		isLoading = false;
		isAllLoaded = false;
		showFooter(loadCompletionLayout);
	}

	/**
	 * 全部加载完成：no further onLoad() calls until the next loadComplete().
	 */
	public void allLoadComplete() {
		isLoading = false;
		isAllLoaded = true;
		showFooter(allLoadCompletionLayout);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部并停止时加载下一页
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading && !isAllLoaded && iLoadListener != null) {
				isLoading = true;
				showFooter(loadLayout);
				iLoadListener.onLoad();
			}
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}
}
