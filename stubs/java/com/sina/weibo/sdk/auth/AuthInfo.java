// Stand-in for the Sina Weibo SDK's AuthInfo: the app's key, redirect URL and scope, handed to
// SsoHandler. Weibo sign-in is not rebuilt (see README); only the members the app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
