/*
 * Processes an incoming chat message according to which activity is in front. The message is
 * always saved through MsgHelper. Then one of three things happens: the main screen is updated,
 * the open conversation is refreshed through the listener, or a system notification is posted that
 * reopens the chat. The Msg and listener are passed to MsgParent, and the Handler is kept so
 * updateUi can forward UI messages to it.
 */
package com.valvatra.newfoxlife.msg;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.brasavel.asmack.Msg;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.StartUpActivity;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;

public class ChatMsgHandler extends MsgParent {

	Handler handler;

	public ChatMsgHandler(Msg msg, UpdateChatListener chatListener, Handler handler) {
		super(chatListener, msg);
		this.handler = handler;
	}



	@Override
	public void msgHandler(FoxMsg foxMsg) {

		// When no current activity is tracked, a new StartUpActivity object is created so that the
		// instanceof checks below still have a non-null object to test.
		Activity currActivity = NewFoxAppManager.getInstance().getCurrActivity();
		if (currActivity == null)
			currActivity = new StartUpActivity();
		MsgHelper dbHelper = new MsgHelper(ContextUtil.getInstance());

		if (currActivity instanceof MainActivity) {

			// The message is stored unread before setMainActivityShow runs, so the main screen can
			// count it among the unread messages.
			foxMsg.setRead(false);
			dbHelper.saveMsgs(foxMsg, true);

			setMainActivityShow((MainActivity) currActivity, foxMsg);

		} else if (currActivity instanceof MessageChatActivity) {
			// The sender's account is compared with the partner of the conversation that is open.
			// If they match, the user is already looking at this chat, so the message is stored as
			// read and pushed into the list through executeRefurbish.
			if (foxMsg.getFromOpenAccount().equals(((MessageChatActivity) currActivity).getCurrChatObject())) {
				foxMsg.setRead(true);
				dbHelper.saveMsgs(foxMsg, true);
				chatListener.executeRefurbish(foxMsg);
			} else {
				// The message comes from someone other than the open chat partner, so it stays
				// unread and a notification is raised instead.
				foxMsg.setRead(false);
				dbHelper.saveMsgs(foxMsg, true);

				NotificationManager nv = (NotificationManager) ContextUtil.getInstance().getSystemService(
						Context.NOTIFICATION_SERVICE);

				// 立即发生对象绑定系统通知,当然你可以太丰富自己的通知栏布局 Notification.setLatestEventInfo()

				Notification n = new Notification(R.drawable.icon, msg.getBody(), System.currentTimeMillis());
				// With FLAG_AUTO_CANCEL, tapping the notification removes it from the bar.
				n.flags = Notification.FLAG_AUTO_CANCEL;// 设置点击通知后的效果
				Intent it = new Intent(ContextUtil.getInstance(), MessageChatActivity.class);

				// These extras tell MessageChatActivity who the sender is, and the key names must
				// match the ones that activity reads. The key "fromOpenAcount" is spelled exactly
				// this way.
				it.putExtra("fromOpenAcount", msg.getFrom());
				it.putExtra("nickName", foxMsg.getFromNickName());
				it.putExtra("logo", foxMsg.getFromLogo());
				it.putExtra("fromId", foxMsg.getFromId());
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context, not from an activity.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The request code and the notify ID are both R.string.app_name, and
				// FLAG_CANCEL_CURRENT is set. So each new chat notification replaces the previous
				// one, and only the latest sender can be opened from the bar.
				PendingIntent pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, it,
						PendingIntent.FLAG_CANCEL_CURRENT);
				n.setLatestEventInfo(ContextUtil.getInstance(), foxMsg.getFromNickName(), foxMsg.getMsgContent(), pi);
				nv.notify(R.string.app_name, n);
			}
		} else {
			// This branch does not set the read flag, so the message is stored with whatever value
			// foxMsg already carries.
			dbHelper.saveMsgs(foxMsg, true);
			NotificationManager nv = (NotificationManager) ContextUtil.getInstance().getSystemService(
					Context.NOTIFICATION_SERVICE);

			// 立即发生对象绑定系统通知,当然你可以太丰富自己的通知栏布局 Notification.setLatestEventInfo()

			Notification n = new Notification(R.drawable.icon, msg.getBody(), System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;// 设置点击通知后的效果
			Intent it = new Intent(ContextUtil.getInstance(), MessageChatActivity.class);

			it.putExtra("fromOpenAcount", msg.getFrom());
			it.putExtra("nickName", foxMsg.getFromNickName());
			it.putExtra("logo", foxMsg.getFromLogo());
			it.putExtra("fromId", foxMsg.getFromId());
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, it,
					PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(ContextUtil.getInstance(), foxMsg.getFromNickName(), foxMsg.getMsgContent(), pi);
			nv.notify(R.string.app_name, n);
		}
	}

	protected final int SHOW_UNREAD_COUNT = 1;

	/**
	 * Hands the Message to the Handler given at construction, so the UI work runs on that
	 * handler's thread.
	 */
	@Override
	public void updateUi(Message msg) {
		handler.sendMessage(msg);
	}

}
