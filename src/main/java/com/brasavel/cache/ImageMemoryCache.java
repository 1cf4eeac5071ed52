/*
 * Keeps decoded bitmaps in one process-wide LRU map keyed by string, with both the capacity and
 * each entry's size counted in kilobytes. getInstance creates the cache lazily, and the add and
 * get methods pass through to it after dropping null keys.
 */
package com.brasavel.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存，整个进程共用一份。
 * 
 * AppManager.getImageMemoryCache() 每次都取这里的同一个实例，所以经 AppManager 放入的图片，
 * 经 NewFoxAppManager 也能取到。LruCache 自身是线程安全的，工作线程和UI线程都可以调用。
 * 容量为最大可用内存的 1/8，超过时先丢弃最久没用过的图片，被丢弃的键再取时得到 null。
 */
public class ImageMemoryCache {

	private static ImageMemoryCache instance;

	private final LruCache<String, Bitmap> memoryCache;

	private ImageMemoryCache() {
		// The capacity is an eighth of the heap limit in KB; for example, a 64 MB limit gives
		// 65536 / 8 = 8192 KB.
		int cacheSizeKB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSizeKB) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match the capacity. For example, 100×100 ARGB_8888 is 400 ×
				// 100 / 1024 = 39.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized ImageMemoryCache getInstance() {
		if (instance == null) {
			instance = new ImageMemoryCache();
		}
		return instance;
	}

	/**
	 * 放入图片，同一个键已有图片时替换成新的。
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		memoryCache.put(key, bitmap);
	}

	/**
	 * 没有时返回 null。返回的图片可能已被回收（isRecycled），调用方自己判断。
	 */
	public Bitmap getBitmapFromMemoryCache(String key) {
		if (key == null) {
			return null;
		}
		return memoryCache.get(key);
	}
}
