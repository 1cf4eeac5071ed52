// Stand-in for the Sina Weibo SDK's WeiboException: only a parameter type in the app.
// Weibo sign-in is not rebuilt (see README).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
