/*
 * Routes an incoming chat message according to the screen in the foreground, and every branch
 * saves it through MsgHelper. On the main screen it is saved unread and passed to
 * setMainActivityShow. In the chat with its sender it is saved read and handed to the
 * UpdateChatListener. Otherwise a status-bar notification is posted that opens MessageChatActivity
 * for that sender. UI updates requested by the parent class are posted to the Handler given at
 * construction.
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

public class TaskMsgHandler extends MsgParent {

	/**
	 * Receives the Message objects passed to updateUi, so they are handled on that Handler's
	 * thread.
	 */
	Handler handler;

	protected final int SHOW_UNREAD_COUNT = 1;

	public TaskMsgHandler(Msg msg, UpdateChatListener chatListener,
			Handler handler) {
		super(chatListener, msg);
		this.handler = handler;
	}

	@Override
	public void msgHandler(FoxMsg foxMsg) {
		Activity activity = NewFoxAppManager.getInstance().getCurrActivity();
		if (activity == null)
			activity = new StartUpActivity();
		MsgHelper msgHelper = new MsgHelper(ContextUtil.getInstance());

		if (activity instanceof MainActivity) {
			foxMsg.setRead(false);
			msgHelper.saveMsgs(foxMsg, true);
			this.setMainActivityShow((MainActivity) activity, foxMsg);
		} else if (activity instanceof MessageChatActivity) {
			// Only when the sender's open account equals the chat object currently shown is the
			// message counted as read and pushed into the open chat.
			if (foxMsg.getFromOpenAccount().equals(
					((MessageChatActivity) activity).getCurrChatObject())) {
				foxMsg.setRead(true);
				msgHelper.saveMsgs(foxMsg, true);
				chatListener.executeRefurbish(foxMsg);
			} else {
				// A message from someone other than the current chat partner is kept unread and
				// announced by a notification.
				foxMsg.setRead(false);
				msgHelper.saveMsgs(foxMsg, true);

				NotificationManager nm = (NotificationManager) ContextUtil
						.getInstance().getSystemService(
								Context.NOTIFICATION_SERVICE);
				// /创建通知对象
				Notification n = new Notification(R.drawable.icon,
						msg.getBody(), System.currentTimeMillis());
				// 标记为点击后消失
				n.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent(ContextUtil.getInstance(),
						MessageChatActivity.class);
				// MessageChatActivity must read these exact extra keys, including "fromOpenAcount"
				// as spelled; the account comes from the raw msg, the other values from foxMsg.
				intent.putExtra("fromOpenAcount", msg.getFrom());
				intent.putExtra("nickName", foxMsg.getFromNickName());
				intent.putExtra("logo", foxMsg.getFromLogo());
				intent.putExtra("fromId", foxMsg.getFromId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The fixed request code plus FLAG_CANCEL_CURRENT replace any earlier pending
				// intent, so tapping opens the chat of the latest sender.
				PendingIntent contentIntent = PendingIntent.getActivity(
						ContextUtil.getInstance(), R.string.app_name, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				n.setLatestEventInfo(ContextUtil.getInstance(),
						foxMsg.getFromNickName(), foxMsg.getMsgContent(),
						contentIntent);
				// The same notification id is used each time, so a newer message replaces the
				// shown notification rather than adding one.
				nm.notify(R.string.app_name, n);
			}
		} else {
			// The read flag is not set here, so the message keeps whatever flag it arrived with;
			// FoxMsg's full constructor sets it to true.
			msgHelper.saveMsgs(foxMsg, true);

			NotificationManager nm = (NotificationManager) ContextUtil
					.getInstance().getSystemService(
							Context.NOTIFICATION_SERVICE);
			// /创建通知对象
			Notification n = new Notification(R.drawable.icon, msg.getBody(),
					System.currentTimeMillis());
			// 标记为点击后消失
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(ContextUtil.getInstance(),
					MessageChatActivity.class);
			intent.putExtra("fromOpenAcount", msg.getFrom());
			intent.putExtra("nickName", foxMsg.getFromNickName());
			intent.putExtra("logo", foxMsg.getFromLogo());
			intent.putExtra("fromId", foxMsg.getFromId());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(
					ContextUtil.getInstance(), R.string.app_name, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(ContextUtil.getInstance(),
					foxMsg.getFromNickName(), foxMsg.getMsgContent(),
					contentIntent);
			nm.notify(R.string.app_name, n);
		}
	}

	@Override
	public void updateUi(Message message) {
		handler.sendMessage(message);
	}

}
