package com.valvatra.newfoxlife.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友圈的一条点滴: the friend who wrote it, its text and time, its images (ui) and its comments
 * (commlist). Both lists start empty so the list screen can add to them.
 */
public class FriendDripUserInfo {

	private String id;
	private String mfId;
	private String name;
	private String icon;
	private String sex;
	private String content;
	private String time;
	private List<FriendDripImsInfo> ui = new ArrayList<FriendDripImsInfo>();
	private List<FriendDripCommInfo> commlist = new ArrayList<FriendDripCommInfo>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMfId() {
		return mfId;
	}

	public void setMfId(String mfId) {
		this.mfId = mfId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<FriendDripImsInfo> getUi() {
		return ui;
	}

	public List<FriendDripCommInfo> getCommlist() {
		return commlist;
	}

	public void setCommlist(List<FriendDripCommInfo> commlist) {
		this.commlist = commlist;
	}
}
