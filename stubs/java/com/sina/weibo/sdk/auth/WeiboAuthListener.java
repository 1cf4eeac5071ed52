// Stand-in for the Sina Weibo SDK's WeiboAuthListener: the callbacks of an authorize() call.
// Weibo sign-in is not rebuilt (see README); only the members the app implements.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
