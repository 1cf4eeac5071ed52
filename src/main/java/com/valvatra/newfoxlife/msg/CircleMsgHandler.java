/*
 * Processes circle (post) messages. If the content splits on "___" into exactly two parts, it is
 * read as a post id plus a flag, and a notification is raised at once without saving anything. Any
 * other message is saved as unread and then shown on the main screen, refreshed in an open
 * ServiceMsgActivity, or reported with the same notification. The notification opens
 * CircleInThemeDetailActivity for the post id.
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
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;

public class CircleMsgHandler extends MsgParent {

	Handler handler;

	public CircleMsgHandler(Msg msg, UpdateChatListener chatListener, Handler handler) {
		super(chatListener, msg);
		this.handler = handler;
	}

	protected final int SHOW_UNREAD_COUNT = 1;

	@Override
	public void msgHandler(FoxMsg foxMsg) {

		// 内容为"帖子ID___标记"时直接弹出通知
		if (foxMsg.getMsgContent().split("___").length == 2) {
			setNoticafition(foxMsg);
		} else {

			MsgHelper dbHelper = new MsgHelper(ContextUtil.getInstance());
			foxMsg.setRead(false);
			dbHelper.saveMsgs(foxMsg, true);

			Activity currActivity = NewFoxAppManager.getInstance().getCurrActivity();
			if (currActivity == null)
				currActivity = new StartUpActivity();

			// This uses the same current-activity lookup as the chat handler, but the message has
			// already been stored unread for all three outcomes.
			if (currActivity instanceof MainActivity) {
				setMainActivityShow((MainActivity) currActivity, foxMsg);
			} else if (currActivity instanceof ServiceMsgActivity) {
				chatListener.executeRefurbish(foxMsg);
			} else {
				setNoticafition(foxMsg);
			}
		}

	}

	@Override
	public void updateUi(Message msg) {
		handler.sendMessage(msg);
	}

	public void setNoticafition(FoxMsg foxMsg) {

		NotificationManager nv = (NotificationManager) ContextUtil.getInstance().getSystemService(
				Context.NOTIFICATION_SERVICE);

		// 立即发生对象绑定系统通知,当然你可以太丰富自己的通知栏布局 Notification.setLatestEventInfo()

		Notification n;
		Intent it;
		PendingIntent pi;
		String fId = foxMsg.getMsgContent().split("___")[0];

		// A second part equal to "true" selects the "your post" wording, with the sender's
		// nickname as the title. Any other value gives the "participated post" wording under a
		// fixed title.
		if (foxMsg.getMsgContent().split("___")[1].equals("true")) {
			n = new Notification(R.drawable.icon, "你发表的帖子有了新的动态", System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;// 设置点击通知后的效果
			it = new Intent(ContextUtil.getInstance(), CircleInThemeDetailActivity.class);
			// The first part of the content becomes the fID extra, and the detail screen is always
			// opened with isAdmin and isSearch set to false.
			it.putExtra("fID", foxMsg.getMsgContent().split("___")[0]);
			it.putExtra("isAdmin", false);
			it.putExtra("isSearch", false);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The request code is R.string.app_name with FLAG_CANCEL_CURRENT, so a newer circle
			// notification cancels the pending intent of the previous one.
			pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, it,
					PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(ContextUtil.getInstance(), foxMsg.getFromNickName(), "你发表的帖子有了新的动态", pi);
		} else {
			n = new Notification(R.drawable.icon, "你参与的帖子有了新动态啦", System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;// 设置点击通知后的效果
			it = new Intent(ContextUtil.getInstance(), CircleInThemeDetailActivity.class);
			it.putExtra("fID", foxMsg.getMsgContent().split("___")[0]);
			it.putExtra("isAdmin", false);
			it.putExtra("isSearch", false);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, it,
					PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(ContextUtil.getInstance(), "话题动态", "你参与的帖子有了新动态啦", pi);
		}

		// The notify ID is R.string.app_name, the same ID the chat and drip handlers use, so this
		// notification replaces whichever of those is currently shown.
		nv.notify(R.string.app_name, n);
	}

}
