/*
 * Asks the system connectivity service for the active network and reports true only when one
 * exists and is connected. It reports false when the service is missing.
 */
package com.brasavel.CommonUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断网络状态
 */
public class Judgement_Network {

	/**
	 * 有可用并已连接的网络时返回 true
	 */
	public boolean networkStatusOK(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
