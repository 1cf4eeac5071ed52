// Stand-in for the Sina Weibo SDK's SsoHandler: Weibo sign-in is not rebuilt (see README).
// authorize() answers "cancelled" to the listener, so the app's code runs and nobody is signed in.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Log.i("SsoHandler", "Weibo sign-in is not available: answering cancelled");
		listener.onCancel();
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
