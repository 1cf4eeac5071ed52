// Stand-in for the framework's QQ sign-in wrapper (built on the Tencent QQ SDK): QQ sign-in is
// not rebuilt (see README). Login() answers "cancelled" to the listener, so the app's code runs
// and nobody is signed in. Only the members the app calls.
package com.brasavel.ThirdPartyLogin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class QQThirdPartyLogin {

	public interface OnLoginListener {
		void onLoginComplete(QQLoginInfo qqLoginInfo);

		void onLoginTestComplete(String info);

		void onLoginError();

		void onLoginCancel();

		void onGetUserInfoComplete(QQUserInfo qqUserInfo);

		void onGetUserInfoTestComplete(String info);

		void onGetUserInfoError();

		void onGetUserInfoCancel();
	}

	private OnLoginListener onLoginListener;

	public QQThirdPartyLogin(Context context, Activity activity, String appId) {
	}

	public void setOnLoginListener(OnLoginListener listener) {
		this.onLoginListener = listener;
	}

	public void Login() {
		Log.i("QQThirdPartyLogin", "QQ sign-in is not available: answering cancelled");
		onLoginListener.onLoginCancel();
	}
}
