package com.valvatra.newfoxlife.msgdb;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * One cached server reply (a JSON string) per key; see FoxTextCacheHelper.
 */
@Table(name = "FoxTextCache")
public class FoxTextCache {
	@Id
	private int id;
	private String key;// 缓存的键
	private String value;// 缓存的Json字符串
	private long lastModifyDate;// 缓存时间（毫秒）

	public FoxTextCache() {
	}

	// A new cache entry is stamped with the current time; screens compute its age from it.
	public FoxTextCache(String key, String value) {
		this.key = key;
		this.value = value;
		this.lastModifyDate = System.currentTimeMillis();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getLastModifyDate() {
		return lastModifyDate;
	}

	public void setLastModifyDate(long lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}

	/**
	 * Seconds since the entry was cached. A method, not a field, so it is not stored.
	 */
	public long getTimeSpace() {
		return (System.currentTimeMillis() - lastModifyDate) / 1000;
	}
}
