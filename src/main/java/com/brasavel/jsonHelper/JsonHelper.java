package com.brasavel.jsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 转换工具
 * 
 * Objects become HashMap, arrays ArrayList, so the result can travel in an Intent as
 * Serializable. Every other value (number, boolean, string, null) is kept as its text, e.g.
 * true becomes "true", 12 becomes "12" and null becomes "null".
 */
public class JsonHelper {

	/**
	 * Puts every member of jo into map and returns that same map.
	 */
	public static Map<String, Object> jsonObjectToMap(JSONObject jo, Map<String, Object> map) throws JSONException {
		Iterator<String> keys = jo.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJavaValue(jo.get(key)));
		}
		return map;
	}

	/**
	 * True when the text parses as a JSON object. A reply that does not is neither cached nor
	 * bound; the parse error is printed.
	 */
	public static boolean isJsonObject(String text) {
		try {
			new JSONObject(text);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static List<Object> jsonArrayToList(JSONArray ja) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < ja.length(); i++) {
			list.add(toJavaValue(ja.get(i)));
		}
		return list;
	}

	private static Object toJavaValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return jsonObjectToMap((JSONObject) value, new HashMap<String, Object>());
		}
		if (value instanceof JSONArray) {
			return jsonArrayToList((JSONArray) value);
		}
		return String.valueOf(value);
	}
}
