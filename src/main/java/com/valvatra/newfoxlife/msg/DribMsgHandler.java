/*
 * Processes drip messages the same way circle messages are handled. If the content splits on "___"
 * into a drip id and a role, a notification opening DripDetailActivity is raised at once. Any
 * other message is saved as unread and then shown on the main screen, refreshed in
 * ServiceMsgActivity, or notified. The Handler from the constructor receives the messages passed
 * to updateUi.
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
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;

public class DribMsgHandler extends MsgParent {

	Handler handler;

	public DribMsgHandler(Msg msg, UpdateChatListener chatListener, Handler handler) {
		super(chatListener, msg);
		this.handler = handler;
	}

	protected final int SHOW_UNREAD_COUNT = 1;

	@Override
	public void msgHandler(FoxMsg foxMsg) {

		// 内容为"点滴ID___身份"时直接弹出通知
		if (foxMsg.getMsgContent().split("___").length == 2) {
			setNoticafition(foxMsg);
		} else {

			// The message is saved as unread before the current activity is checked, so it is
			// stored no matter which branch follows.
			MsgHelper dbHelper = new MsgHelper(ContextUtil.getInstance());
			foxMsg.setRead(false);
			dbHelper.saveMsgs(foxMsg, true);

			Activity currActivity = NewFoxAppManager.getInstance().getCurrActivity();
			if (currActivity == null)
				currActivity = new StartUpActivity();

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

	private void setNoticafition(FoxMsg foxMsg) {

		NotificationManager nv = (NotificationManager) ContextUtil.getInstance().getSystemService(
				Context.NOTIFICATION_SERVICE);

		// 立即发生对象绑定系统通知,当然你可以太丰富自己的通知栏布局 Notification.setLatestEventInfo()

		Notification n;
		Intent it;
		PendingIntent pi;
		// The first part is the drip id, and it is sent as the drib_id extra in both notification
		// variants.
		String lid = foxMsg.getMsgContent().split("___")[0];

		// A role equal to the literal "楼主" selects the "your drip got a reply" wording. Any other
		// role gives the "drip you joined" wording.
		if (foxMsg.getMsgContent().split("___")[1].equals("楼主")) {
			n = new Notification(R.drawable.icon, "你的点滴有人回复啦", System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;// 设置点击通知后的效果
			it = new Intent(ContextUtil.getInstance(), DripDetailActivity.class);
			it.putExtra("drib_id", lid);
			// send_drib is false in both variants, and DripDetailActivity reads this extra.
			it.putExtra("send_drib", false);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, it,
					PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(ContextUtil.getInstance(), "点滴动态", "你的点滴有人回复啦", pi);

		} else {
			n = new Notification(R.drawable.icon, "你参与的点滴有了新动态啦", System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;// 设置点击通知后的效果
			it = new Intent(ContextUtil.getInstance(), DripDetailActivity.class);
			it.putExtra("drib_id", lid);
			it.putExtra("send_drib", false);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, it,
					PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(ContextUtil.getInstance(), "点滴动态", "你参与的点滴有了新动态啦", pi);
		}

		// The notify ID is R.string.app_name, shared with the chat and circle handlers, so the
		// newest notification of any of these kinds replaces the one shown before.
		nv.notify(R.string.app_name, n);
	}
}
