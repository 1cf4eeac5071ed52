package com.brasavel.CommonUtils;

import android.os.Environment;

/**
 * 公共方法
 */
public class Commons {

	/**
	 * 取得SD卡上的目录，例如 "/nfsh-data/dbs/" 得到 "<SD卡根目录>/nfsh-data/dbs/"。
	 * The directory is not created here; callers call mkdirs themselves.
	 */
	public static String getDirectory(String relativePath) {
		return Environment.getExternalStorageDirectory().getPath() + relativePath;
	}

	/**
	 * 去掉服务器文本中的转义字符串：文字形式的 "\r\n"、"\n" 变成换行，"\t" 变成制表符，
	 * "\"" 变成引号。例如 "第一行\\n第二行" 显示为两行。
	 */
	public static String removeShiftString(String str) {
		if (str == null) {
			return null;
		}
		return str.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\n")
				.replace("\\t", "\t").replace("\\\"", "\"");
	}
}
