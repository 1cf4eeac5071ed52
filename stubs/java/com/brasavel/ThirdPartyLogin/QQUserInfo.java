// Stand-in for the framework's QQ user profile: QQ sign-in is not rebuilt (see README), so no
// profile is ever handed to the app. Only the getters the app calls.
package com.brasavel.ThirdPartyLogin;

public class QQUserInfo {

	private String openId;
	private String nickname;
	private String qqIcon2;
	private String gender;

	public String getOpenId() {
		return openId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getQQIcon2() {
		return qqIcon2;
	}

	public String getGender() {
		return gender;
	}
}
