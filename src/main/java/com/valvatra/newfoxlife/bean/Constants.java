/*
 * Holds Weibo login settings as compile-time constants that other classes read by name.
 */
package com.valvatra.newfoxlife.bean;

public interface Constants {
	/**
	 * Constants for Weibo
	 */

	/**
	 * The APP_KEY and REDIRECT_URL.
	 */

	public static final String APP_KEY = "YOUR_APP_KEY";


	public static final String REDIRECT_URL = "http://www.sina.com";

	/**
	 * Permission names are joined into one comma-separated string with no spaces between entries.
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
}
