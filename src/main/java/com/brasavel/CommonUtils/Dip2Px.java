package com.brasavel.CommonUtils;

import android.content.Context;

/**
 * dip 与像素的换算
 */
public class Dip2Px {

	/**
	 * 根据屏幕密度把 dip 换算成像素，四舍五入。例如密度 1.5 时 10dip 得 15px。
	 */
	public static int dip2px(Context context, int dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
