package com.valvatra.newfoxlife.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * The class is used to call some SDK 16 APIs
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
	
	/**
	 * Needs API 16; callers must check Build.VERSION.SDK_INT first.
	 */
	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}
}
