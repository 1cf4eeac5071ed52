// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: the token read from an authorize()
// result. Weibo sign-in is not rebuilt (see README), so no real result ever arrives; only the
// members the app calls.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String uid;
	private String token;

	private Oauth2AccessToken(String uid, String token) {
		this.uid = uid;
		this.token = token;
	}

	/**
	 * Reads "uid" and "access_token" from the bundle.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		return new Oauth2AccessToken(values.getString("uid"), values.getString("access_token"));
	}

	public String getUid() {
		return uid;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token);
	}
}
