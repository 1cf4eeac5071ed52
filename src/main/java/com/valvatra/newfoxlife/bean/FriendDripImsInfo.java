/*
 * Plain holder filled through its setters; urlimg stays null until setUrlimg runs.
 */
package com.valvatra.newfoxlife.bean;

/**
 * 朋友圈点滴的一张图片
 */
public class FriendDripImsInfo {

	private int id;
	private String urlimg;

	public void setId(int id) {
		this.id = id;
	}

	public String getUrlimg() {
		return urlimg;
	}

	public void setUrlimg(String urlimg) {
		this.urlimg = urlimg;
	}
}
