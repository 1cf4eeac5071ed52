/*
 * A GridView measured at full content height, so it never scrolls itself.
 */
package com.brasavel.userControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 不滚动的 GridView，放在 ListView 的行或头部里时显示全部单元格，
 * 每个单元格都是已布局的子View。
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 用一个极大的 AT_MOST 高度测量，GridView 就按全部行的高度测量自己。
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by 2 so it fits in the low 30 bits a MeasureSpec keeps for
		// size, leaving the top bits for the mode.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
