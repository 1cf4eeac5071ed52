/*
 * Runs an app update on one instance: checkUpdateInfo stores the package URL and file name and
 * shows the notes; choosing download opens a non-cancelable progress dialog and starts a thread
 * that streams the URL into a file under FSHConstant.DOWNLOAD_PATH. The thread reports through
 * mHandler, which moves the bar, or on success closes the dialog and opens the installer, or on
 * failure shows a toast. The thread and the UI share progress and interceptFlag. The instance must
 * be built on the UI thread, because mHandler binds to the looper of the thread that creates it
 * and its cases touch views.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.FSHConstant;
import com.valvatra.newfoxlife.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：先显示新版本说明，确认后下载安装包到 FSHConstant.DOWNLOAD_PATH，下载时显示进度，完成后打开安装界面。
 */
public class UpdateManager {

	/**
	 * Message codes sent from the download thread to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private Context mContext;
	private String apkUrl;
	private String apkFileName;

	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	private TextView mProgressText;
	/**
	 * Whole percent from 0 to 100, written by the download thread and read in mHandler.
	 */
	private int progress;
	/**
	 * Set when the user cancels the download; the download thread stops at its next read.
	 */
	private volatile boolean interceptFlag = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// Reads the shared progress at handling time, so a later value may already be
				// there.
				mProgress.setProgress(progress);
				mProgressText.setText(progress + "%");
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 显示更新说明
	 * @param apkUrl      安装包地址
	 * @param apkFileName 保存的文件名
	 * @param description 更新说明，服务器的 "\n" 两个字符显示为换行
	 */
	public void checkUpdateInfo(String apkUrl, String apkFileName, String description) {
		this.apkUrl = apkUrl;
		this.apkFileName = apkFileName;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(description.replace("\\n", "\n"));
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The notes dialog is closed first; the progress dialog replaces it.
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		View v = LayoutInflater.from(mContext).inflate(R.layout.tmp_download_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.download_progress);
		mProgressText = (TextView) v.findViewById(R.id.download_content);
		mProgress.setMax(100);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The loop checks the flag before each read, so a read already in progress still
				// finishes before the download stops.
				interceptFlag = true;
			}
		});
		// Without this, Back could close the dialog without setting interceptFlag, and the
		// download would go on unseen.
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();

		// Reset before the thread starts, so a new download after an earlier cancel is not stopped
		// at once.
		interceptFlag = false;
		new Thread(mdownApkRunnable).start();
	}

	private File getApkFile() {
		// The download thread and installApk both use this path, so they always agree on the file.
		return new File(FSHConstant.DOWNLOAD_PATH, apkFileName);
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				File dir = new File(FSHConstant.DOWNLOAD_PATH);
				if (!dir.exists() || !dir.isDirectory()) {
					// The mkdirs result is not checked; if the folder is missing, FileOutputStream
					// throws and the catch sends DOWN_ERROR.
					dir.mkdirs();
				}
				File apkFile = getApkFile();

				conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn.connect();
				// -1 when the server sends no length; the progress then stays at 0.
				int length = conn.getContentLength();
				is = conn.getInputStream();
				fos = new FileOutputStream(apkFile);

				int count = 0;
				byte[] buf = new byte[1024];
				int numread;
				while (!interceptFlag && (numread = is.read(buf)) != -1) {
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// The long cast keeps count * 100 from overflowing above about 21 MB; for
						// example, 512000 of 2048000 bytes gives 25.
						int newProgress = (int) (((long) count) * 100 / length);
						// A message is sent only when the percent changes, so there are at most
						// about 101 updates, not one per 1 KB read.
						if (newProgress != progress) {
							progress = newProgress;
							mHandler.sendEmptyMessage(DOWN_UPDATE);
						}
					}
				}
				// The streams are closed here, before DOWN_OVER, so the file is complete when the
				// installer opens it; the closes in finally then run a second time.
				fos.close();
				is.close();
				conn.disconnect();

				if (interceptFlag) {
					// 取消下载：删除不完整的文件
					apkFile.delete();
				} else {
					// DOWN_OVER is sent only after a read returned -1 with no cancel.
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a bad URL, a network error or a file error, ends in
				// DOWN_ERROR.
				mHandler.sendEmptyMessage(DOWN_ERROR);
			} finally {
				try { if (fos != null) fos.close(); } catch (Exception ignored) { }
				try { if (is != null) is.close(); } catch (Exception ignored) { }
				if (conn != null) conn.disconnect();
			}
		}
	};

	/**
	 * 打开系统安装界面
	 */
	private void installApk() {
		// If the file is missing, nothing opens and nothing is shown.
		File apkFile = getApkFile();
		if (!apkFile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed when mContext is not an Activity, since starting an activity from such a context
		// needs a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
