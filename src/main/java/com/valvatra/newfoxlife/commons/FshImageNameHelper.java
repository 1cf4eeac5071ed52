package com.valvatra.newfoxlife.commons;

/**
 * 上传图片的文件名：the name the app gives a picture before sending it. The name is sent to the
 * server (imgNames) and then used as the upload's file name, as the local file name under
 * FSHConstant.CAMERA_PATH and as the image cache key, so it is a bare, lower-case file name with
 * an image extension, e.g. "12_1405670000123_0.jpg".
 */
public class FshImageNameHelper {

	// Counts the names made in this process, so names made in the same millisecond still differ.
	private static int sequence = 0;

	/**
	 * @param uid the user's id
	 * @return a new name, unique for this user: uid_time_sequence.jpg
	 */
	public static synchronized String createNewImgName(long uid) {
		String name = uid + "_" + System.currentTimeMillis() + "_" + sequence + ".jpg";
		sequence++;
		return name;
	}
}
