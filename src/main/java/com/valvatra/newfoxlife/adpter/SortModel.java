package com.valvatra.newfoxlife.adpter;

/**
 * One friend in the member list: nickname, account, user id, avatar URL and the letter the list is
 * sorted and grouped by.
 */
public class SortModel {

	private String name;
	private String openAcount;
	private String uid;
	private String urlString;
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOpenAcount() {
		return openAcount;
	}

	public void setOpenAcount(String openAcount) {
		this.openAcount = openAcount;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
