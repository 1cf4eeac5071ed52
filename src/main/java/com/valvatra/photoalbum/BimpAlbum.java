package com.valvatra.photoalbum;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片：the pictures chosen for the post being written, shared by the posting screen, the album
 * (PhotoAlbumActivity) and the preview (PhotoActivity).
 * drr holds the chosen files' paths in order; bmp holds their bitmaps, bmp.get(i) being the
 * picture of drr.get(i). GridAdapter.update() loads the bitmaps of paths added since, so bmp can
 * be shorter than drr for a moment.
 */
public class BimpAlbum {

	/**
	 * 最多可选的图片数
	 */
	public static int choseMax = 9;

	/**
	 * 已选图片的路径
	 */
	public static List<String> drr = new ArrayList<String>();

	/**
	 * 已选图片
	 */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	/**
	 * 清除图片选择集合
	 */
	public static void clearBimp() {
		drr.clear();
		bmp.clear();
	}
}
