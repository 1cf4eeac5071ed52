/*
 * Key-value text cache kept in table FoxTextCache of a FinalDb database named newfoxlife under the
 * nfsh-data/dbs directory. Every key is prefixed with the bound class's name and a separator, so
 * helpers bound to different classes share the table without clashing keys. saveCache looks the
 * prefixed key up and inserts or updates. getCache returns the row with the prefix stripped, and
 * clearCache deletes rows of every prefix.
 */
package com.valvatra.newfoxlife.msgdb;

import android.content.Context;

import com.brasavel.CommonUtils.Commons;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

/**
 * 
 * FoxTextCache表的工具类
 * 
 */
public class FoxTextCacheHelper {
	private String dbName = "newfoxlife";
	/**
	 * Joins class name and key; for class com.x.User and key "profile" the stored key is
	 * "com.x.User^&_&^profile".
	 */
	private final String splitString = "^&_&^";// 表的前缀和Key的分割标识
	private Class<?> cls = null;// 用以保存前缀为表名
	private Context context;
	private FinalDb db;

	/**
	 * Initialize the binding class.
	 * 
	 * @param context
	 *            the context
	 * @param cls
	 *            Save the corresponding table name
	 */
	public FoxTextCacheHelper(Context context, Class<?> cls) {
		this.context = context;
		this.cls = cls;
		// The directory is created first so FinalDb can place its database file there.
		String dbPath = Commons.getDirectory("/nfsh-data/dbs/");
		File f = new File(dbPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		db = FinalDb.create(this.context, dbPath, dbName);
	}

	/**
	 * 将对象保存
	 * 
	 * @param key
	 *            缓存的键
	 * @param value
	 *            缓存的Json字符串
	 */
	public void saveCache(String key, String value) {
		key = cls.getName() + splitString + key;
		DbModel dbModel = isExist(key);
		if (dbModel == null) {
			FoxTextCache cache = new FoxTextCache(key, value);
			db.save(cache);
		} else {
			// Taking the existing row's id makes update overwrite that row instead of adding a
			// duplicate key.
			FoxTextCache cache = new FoxTextCache(key, value);
			FoxTextCache temp = convertToTextCache(dbModel);
			cache.setId(temp.getId());
			db.update(cache);
		}
	}

	/**
	 * 读取缓存
	 * 
	 * @param key
	 *            缓存的键
	 * @return 不存在时返回null
	 */
	public FoxTextCache getCache(String key) {
		key = cls.getName() + splitString + key;
		FoxTextCache temp = null;
		DbModel dbModel = isExist(key);
		if (dbModel != null) {
			temp = convertToTextCache(dbModel);
			// The separator holds regex metacharacters, hence Pattern.quote; taking the last piece
			// returns only the text after the final separator, even if the caller's key itself
			// contained one.
			String[] tmps = temp.getKey().split(Pattern.quote(splitString));
			temp.setKey(tmps[tmps.length - 1]);
		}
		return temp;
	}

	/**
	 * 是否存在该对象
	 * 
	 * @param key
	 *            要查询的键
	 * @return 存在表中返回这个数据
	 */
	private DbModel isExist(String key) {
		DbModel temp = null;
		// Single quotes in the key are doubled to keep the SQL string literal intact; any query
		// exception gives null, which saveCache treats as "not present".
		try {
			// 转义单引号，防止SQL注入
			String sql = "select * from [FoxTextCache] where key='"
					+ key.replace("'", "''") + "'";
			List<DbModel> FoxTextCache = db.findDbModelListBySQL(sql);
			// If several rows share the key, only the first is used.
			if (FoxTextCache.size() > 0)
				temp = FoxTextCache.get(0);
		} catch (Exception e) {
		}
		return temp;
	}

	/**
	 * 查询语句把查询的数据转换成FoxTextCache
	 * 
	 * @param model
	 * @return FoxTextCache
	 */
	private FoxTextCache convertToTextCache(DbModel model) {
		FoxTextCache temp = new FoxTextCache();
		// Column names must match FoxTextCache's field names as mapped by FinalDb.
		temp.setId(model.getInt("id"));
		temp.setKey(model.getString("key"));
		temp.setLastModifyDate(model.getLong("lastModifyDate"));
		temp.setValue(model.getString("value"));
		return temp;
	}

	/**
	 * 清空表缓存
	 */
	public boolean clearCache() {
		try {
			String sql = "delete from FoxTextCache";
			// The delete is run through a query call; true means only that it did not throw.
			db.findDbModelBySQL(sql);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
