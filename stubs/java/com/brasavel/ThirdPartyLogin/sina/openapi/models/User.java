// Stand-in for the framework's Weibo user model: Weibo sign-in is not rebuilt (see README).
// Only the members the app reads; parse() reads them from the user JSON.
package com.brasavel.ThirdPartyLogin.sina.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String idstr;
	public String screen_name;
	public String avatar_hd;
	/** "m" male, "f" female, "n" unknown */
	public String gender;

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static User parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			User user = new User();
			user.idstr = jo.optString("idstr", "");
			user.screen_name = jo.optString("screen_name", "");
			user.avatar_hd = jo.optString("avatar_hd", "");
			user.gender = jo.optString("gender", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
