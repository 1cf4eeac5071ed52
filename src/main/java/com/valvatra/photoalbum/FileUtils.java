package com.valvatra.photoalbum;

import android.graphics.Bitmap;

import com.brasavel.CommonUtils.FSHConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 发布图片的本地文件：the pictures of a post are saved under FSHConstant.CAMERA_PATH before they
 * are uploaded, and that folder is deleted once the post is done or dropped.
 */
public class FileUtils {

	/**
	 * Saves the bitmap as JPEG to FSHConstant.CAMERA_PATH + picName.
	 */
	public static void saveBitmap(Bitmap bm, String picName) {
		File dir = new File(FSHConstant.CAMERA_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File f = new File(FSHConstant.CAMERA_PATH, picName);
		try {
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream out = new FileOutputStream(f);
			try {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除发布图片数据：deletes the files in FSHConstant.CAMERA_PATH and the folder.
	 */
	public static void deleteDir() {
		File dir = new File(FSHConstant.CAMERA_PATH);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
