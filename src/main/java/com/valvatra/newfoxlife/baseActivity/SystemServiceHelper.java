package com.valvatra.newfoxlife.baseActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.msg.NewFriendMsgActivity;
import com.valvatra.newfoxlife.ui.mine.MineMySettingMessageNotification;

/**
 * System services for messages: network state, the sound and vibration that announce a new
 * message (following the user's message settings), and the friend-request notifications.
 */
public class SystemServiceHelper {

	private static Context notificationContext = null;

	// 提示方式, read from the settings by setNotificationType
	private static boolean isSound = false;
	private static boolean isVibrate = false;

	// 震动: wait, buzz, pause, buzz (ms)
	private static final long[] VIBRATE_PATTERN = { 0, 200, 100, 200 };

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 设置提示方式: sound and vibration as the user set them (MineMySettingMessageNotification);
	 * do-not-disturb silences both.
	 */
	public static void setNotificationType(Context context) {
		notificationContext = context;
		boolean isNoDisturb = MineMySettingMessageNotification.isOnDistroubleMsg(context);
		isSound = !isNoDisturb && MineMySettingMessageNotification.isOnSoundeMsg(context);
		isVibrate = !isNoDisturb && MineMySettingMessageNotification.isOnVibrateMsg(context);
	}

	/**
	 * 开启预通知: plays the notification sound and vibrates, as chosen by the last
	 * setNotificationType.
	 */
	public static void startPreNotification() {
		if (isSound) {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(notificationContext, uri);
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (isVibrate) {
			Vibrator vibrator = (Vibrator) notificationContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_PATTERN, -1);
		}
	}

	/**
	 * Notifies the answer to my friend request; a tap opens the new-friends list.
	 */
	public static void sendAddFriendHandlerNotification(String tickerText, String nickName) {
		Context context = ContextUtil.getInstance();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());// 通知显示在通知栏上的信息
		notification.flags = Notification.FLAG_AUTO_CANCEL;// 当用户点击了Notification后自动清除

		Intent intent = new Intent(context, NewFriendMsgActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, R.string.app_name, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(context, nickName, tickerText, pi);

		notificationManager.notify(R.string.app_name, notification);
	}
}
