/*
 * Wraps its children into rows: onMeasure runs the row-breaking pass to find the widest row and
 * the summed row heights, and onLayout repeats the wrapping against the final width to place each
 * child. Both passes skip GONE children.
 */
package com.brasavel.userControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zentaria.framwork.R;

/**
 * 流式布局：子View从左到右排列，一行放不下时换到下一行。
 * 
 * 属性 horizontalSpacing 是同一行子View之间的间距，verticalSpacing 是行与行之间的间距。
 * 例如宽 300px、间距 10px，放三个宽 100px 的子View：前两个在第一行（0、110），第三个换行。
 */
public class FlowLayout extends ViewGroup {

	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int maxLineWidth = widthSize - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width the size is not a limit, so every child stays on one row.
		boolean canWrap = widthMode != MeasureSpec.UNSPECIFIED;

		int lineWidth = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		int totalHeight = 0;
		boolean firstLine = true;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// The lineWidth > 0 test means a child wider than the row is never pushed to a new row
			// by itself. It is placed alone on the current empty row instead.
			if (lineWidth > 0 && canWrap && lineWidth + horizontalSpacing + childWidth > maxLineWidth) {
				usedWidth = Math.max(usedWidth, lineWidth);
				// Vertical spacing goes only between rows, not above the first.
				totalHeight += (firstLine ? 0 : verticalSpacing) + lineHeight;
				firstLine = false;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// Closes the last row, which the loop never flushes. With no visible children the height
		// stays 0 plus padding.
		if (lineWidth > 0) {
			usedWidth = Math.max(usedWidth, lineWidth);
			totalHeight += (firstLine ? 0 : verticalSpacing) + lineHeight;
		}

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = totalHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted size within an AT_MOST limit and takes an EXACTLY size as
		// given.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// The x > paddingLeft test keeps the first child of a row on that row even if it
			// overflows. x already includes the previous child's trailing spacing.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + childWidth, y + childHeight);
			x += childWidth + horizontalSpacing;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}
}
