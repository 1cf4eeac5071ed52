package com.valvatra.newfoxlife.logcat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 异常捕获：writes every uncaught exception to a file in <external storage>/nfsh-data/logcat/, then
 * hands the exception on to the handler that was installed before (which ends the app as usual).
 * ContextUtil uploads the files found there at the next start (SubmitLogcat) and deletes each one
 * the server confirms.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 注册为默认的异常处理器
	 */
	public void init(Context context) {
		mContext = context;
		// A second init in the same process must not chain the handler to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfoToFile(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 保存错误信息到文件: crash-<yyyyMMdd-HHmmss>-<millis>.log
	 */
	private void saveCrashInfoToFile(Thread thread, Throwable ex) {
		long now = System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(now));

		StringBuilder sb = new StringBuilder();
		sb.append("time=").append(time).append("\n");
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			sb.append("versionName=").append(pi.versionName).append("\n");
			sb.append("versionCode=").append(pi.versionCode).append("\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("model=").append(Build.MODEL).append("\n");
		sb.append("manufacturer=").append(Build.MANUFACTURER).append("\n");
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append("\n");
		sb.append("release=").append(Build.VERSION.RELEASE).append("\n");
		sb.append("thread=").append(thread.getName()).append("\n\n");

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append(writer.toString());

		String fileName = "crash-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date(now)) + "-" + now
				+ ".log";
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/nfsh-data/logcat/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
			fos.write(sb.toString().getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
