// Stand-in for the framework's Weibo users OpenAPI: Weibo sign-in is not rebuilt (see README).
// Nobody is signed in, so show() fetches no user and calls no listener method.
package com.brasavel.ThirdPartyLogin.sina.openapi;

import android.content.Context;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		Log.i("UsersAPI", "Weibo OpenAPI is not available: no user fetched for " + uid);
	}
}
