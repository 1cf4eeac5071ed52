/*
 * Derives the app's storage paths from one external-storage root. Each constant is fixed when the
 * class loads, so a later change of storage location is not picked up.
 */
package com.brasavel.CommonUtils;

import android.os.Environment;

/**
 * 应用使用的SD卡路径，都在 "<SD卡根目录>/nfsh-data/" 下。
 */
public class FSHConstant {

	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/nfsh-data/";

	/** 拍照及待上传图片的目录，以分隔符结尾，调用方直接拼接文件名 */
	public static final String CAMERA_PATH = ROOT_PATH + "camera/";

	/** 新版本安装包的下载目录 */
	public static final String DOWNLOAD_PATH = ROOT_PATH + "Download";

	/** 图片SD卡缓存目录，不以分隔符结尾（ImageFileCache 自己加 "/"） */
	public static final String IMAGE_CACHE_PATH = ROOT_PATH + "imgcache";
}
