/*
 * Pull-to-load header for a ListView, driven by a four-state machine (DONE, PULL, RELEASE,
 * LOADING) that changeHeaderView() redraws for the current state. While the finger pulls,
 * onTouchEvent() slides the header in by its top padding. Lifting it in RELEASE shows the progress
 * bar and calls the listener. The caller ends a load with loadComplete(), or with
 * allLoadComplete() once nothing is left, which switches the gesture off.
 */
package com.valvatra.newfoxlife.userControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉加载更多的ListView (chat history). Pulling the list down while its first row is at the top
 * shows the header (listview_dropdown_loadmore); releasing it far enough calls
 * IUpLoadListener.onUpLoad(), which puts the earlier rows in front. The header is position 0.
 */
public class UpLoadMoreListView extends ListView {

	public interface IUpLoadListener {
		void onUpLoad();
	}

	// 状态
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int LOADING = 3;

	// The header follows a third of the finger's way.
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Natural height of the header, measured once in initView(); a top padding of -headHeight
	 * hides it exactly.
	 */
	private int headHeight;

	private int state = DONE;
	/**
	 * True once the gesture tracks from startY, the y at which the header row was first in view.
	 */
	private boolean isRecord = false;
	private int startY;
	/**
	 * Set only by allLoadComplete(); nothing here clears it, so from then on onTouchEvent() leaves
	 * the header alone.
	 */
	private boolean isAllLoaded = false;

	private IUpLoadListener upLoadListener;

	public UpLoadMoreListView(Context context) {
		super(context);
		initView(context);
	}

	public UpLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UpLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.listview_dropdown_loadmore, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.listview_dropdown_head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.listview_dropdown_head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.listview_dropdown_loadmore_tip);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.listview_dropdown_head_lastUpdatedTextView);

		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured with UNSPECIFIED specs before any layout, so getMeasuredHeight() gives the
		// header's natural height.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// 隐藏头部
		headView.setPadding(0, -headHeight, 0, 0);
		// Not selectable and with no data object; the header stays at adapter position 0.
		addHeaderView(headView, null, false);
		changeHeaderView();
	}

	public void setInterface(IUpLoadListener upLoadListener) {
		this.upLoadListener = upLoadListener;
	}

	/**
	 * 加载结束 (also called after every refresh of the rows, loading or not).
	 */
	public void loadComplete() {
		// The time text is updated only when a load really ran, e.g. the refresh_timeTip string
		// followed by "14:05".
		if (state == LOADING) {
			lastUpdatedTextView.setText(getContext().getString(R.string.refresh_timeTip)
					+ new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
		}
		state = DONE;
		changeHeaderView();
	}

	/**
	 * 全部加载完成：pulling down no longer loads.
	 */
	public void allLoadComplete() {
		isAllLoaded = true;
		state = DONE;
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While loading, or after everything is loaded, the pull is ignored, but the event still
		// reaches the ListView so ordinary scrolling keeps working.
		if (state != LOADING && !isAllLoaded) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					isRecord = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// A drag that began further down starts tracking when the first row comes into
				// view, so the pull is measured from there.
				if (!isRecord && getFirstVisiblePosition() == 0) {
					isRecord = true;
					startY = y;
				}
				if (isRecord) {
					// Example with headHeight 60: a 90 px pull gives offset 30 and padding -30
					// (PULL, half shown); a 240 px pull gives offset 80 and padding 20 (RELEASE).
					int offset = (y - startY) / RATIO;
					if (offset > 0) {
						headView.setPadding(0, offset - headHeight, 0, 0);
						int newState = offset >= headHeight ? RELEASE : PULL;
						if (newState != state) {
							state = newState;
							changeHeaderView();
						}
						// 保持头部在顶部
						setSelection(0);
					} else if (state != DONE) {
						state = DONE;
						changeHeaderView();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			// A cancelled gesture is handled like lifting the finger, so a cancel in RELEASE also
			// starts a load.
			case MotionEvent.ACTION_CANCEL:
				isRecord = false;
				// Only RELEASE starts a load; LOADING then blocks further pulls until
				// loadComplete() or allLoadComplete().
				if (state == RELEASE) {
					state = LOADING;
					changeHeaderView();
					if (upLoadListener != null) {
						upLoadListener.onUpLoad();
					}
				} else if (state == PULL) {
					state = DONE;
					changeHeaderView();
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		switch (state) {
		// PULL and RELEASE keep the padding onTouchEvent() set; only LOADING and DONE set it here.
		case PULL:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.listview_dropdown_loadmore_tip);
			break;
		case RELEASE:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case LOADING:
			// Fully shown while loading, whatever the finger's last offset was.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refreshing);
			break;
		default:
			headView.setPadding(0, -headHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.listview_dropdown_loadmore_tip);
			break;
		}
	}
}
