/*
 * Turns image URLs into cache keys and passes reads and writes to a new ImageFileCache on each
 * call. Constructing that cache trims old files, so every lookup or save may evict. Saves run on
 * their own background thread.
 */
package com.brasavel.CommonUtils;

import android.graphics.Bitmap;

/**
 * 缓存工具
 * 
 */
public class CacheHelper {

	public static Bitmap getImage(String url) {
		String key = getUrlImageKey(url);
		// Passing 0,0 asks for the image without scaling.
		return new ImageFileCache().getImage(key, 0, 0);
	}

	public static Bitmap getImage(String url, float newHeight, float newWidth) {
		String key = getUrlImageKey(url);
		// If either size is zero or negative, it falls back to the unscaled 0,0 request.
		if (newHeight > 0 && newWidth > 0) {
			return new ImageFileCache().getImage(key, newHeight, newWidth);
		} else {
			return new ImageFileCache().getImage(key, 0, 0);
		}
	}

	public static void saveBitmap(final Bitmap bm, final String url) {
		// Starts a fresh thread per save and never waits for it, so an immediate getImage may not
		// find the file yet.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String key = getUrlImageKey(url);
				new ImageFileCache().saveBitmap(bm, key);
			}
		}).start();
	}

	/**
	 * For example, ".../m/pic.jpg" gives "Mpic_jpg". A "/qqapp/" URL ending ".../abc/100" gives
	 * "abc.jpg". A URL containing "sina" keeps all of its characters, with the special ones
	 * replaced.
	 */
	private static String getUrlImageKey(String url) {
		String key = "";
		if (url.contains("/qqapp/")) {
			String[] splits = url.split("/");
			String qqImgName = splits[splits.length-2];
			key = qqImgName+".jpg";
		} else if (url.contains("sina")) {
			key = replaceSpecChar(url);
		} else {
			String[] splits = url.split("/");
			String srcFileName = splits[splits.length - 1];
			key = replaceSpecChar(srcFileName);
			if (url.contains("/O/") || url.contains("/o/")) {
				// Prefixes stack in O, S, M order, so a URL with both /o/ and /m/ yields "MO...".
				key = "O" + key;
			}
			if (url.contains("/S/") || url.contains("/s/")) {
				key = "S" + key;
			}
			if (url.contains("/M/") || url.contains("/m/")) {
				key = "M" + key;
			}
		}
		return key;
	}

	private static String replaceSpecChar(String url) {
		if (url == null || (url != null && url.length() == 0)) {
			return "";
		}
		// A regex character class: each of : / . ? & becomes an underscore.
		String srcChars = "[:/.?&]";
		String descChars = "_";
		return url.replaceAll(srcChars, descChars);
	}

}
