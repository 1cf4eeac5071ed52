/*
 * Plain holder for one comment, filled and read through its getters and setters with no checks;
 * every field starts at Java's default, so items stays null until setItems runs.
 */
package com.valvatra.newfoxlife.bean;

import java.util.ArrayList;
import java.util.Map;

/**
 * 朋友圈点滴的一条评论; items holds the replies made under it, as the server sends them.
 */
public class FriendDripCommInfo {

	private int id;
	private String from;
	private int fromId;
	private String to;
	private String content;
	private ArrayList<Map<String, Object>> items;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<Map<String, Object>> getItems() {
		return items;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through
	 * getItems.
	 */
	public void setItems(ArrayList<Map<String, Object>> items) {
		this.items = items;
	}
}
