package com.valvatra.newfoxlife.msg;

import android.os.Message;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.asmack.Msg;
import com.brasavel.asmack.NetLinkFailedException;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.bean.EnumMain;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;

import java.util.Map;

/**
 * Base of the handlers for one received message (MsgFactory picks the handler by type). Runs on
 * the chat connection's listener thread: views are changed only through updateUi or on the UI
 * thread.
 */
public abstract class MsgParent {

	// 显示未读消息 (NewFoxAppManager's handler sets the badge for this code)
	private static final int SHOW_UNREAD_COUNT = 1;

	protected UpdateChatListener chatListener;

	protected Msg msg;

	public MsgParent(UpdateChatListener chatListener, Msg msg) {
		this.chatListener = chatListener;
		this.msg = msg;
	}

	/**
	 * Stores and shows the message as the screen in front requires.
	 */
	public abstract void msgHandler(FoxMsg foxMsg);

	/**
	 * Hands a view update to the UI thread.
	 */
	public abstract void updateUi(Message message);

	/**
	 * 处理用户消息: builds the row to store (incoming, unread, group me_sender) with my profile and the
	 * sender's, then hands it to msgHandler.
	 */
	public void handlerUserMsg() {
		NewFoxAppManager appManager = NewFoxAppManager.getInstance();
		String me = msg.getTo();
		int myId = Integer.parseInt(appManager.getBaseUser().get("BUA_Id").toString());
		String myLogo = appManager.foxUserValue("FUA_Logo");
		String myNickName = appManager.foxUserValue("FUA_NickName");

		// The sender's profile comes from the rows already stored with this account.
		FoxMsg foxMsg = new MsgHelper(ContextUtil.getInstance()).convertToFoxMsg(msg, me, myId, myLogo, myNickName);

		// A sender not yet in the local rows: read the profile from the sender's vCard. Without
		// it the id stays 0 and the message screen asks the server later.
		if (foxMsg.getFromNickName() == null) {
			try {
				Map<String, Object> userInfo = appManager.getXmppUtils().getUserVCardInfo(me, msg.getFrom());
				foxMsg.setFromId(Integer.parseInt(userInfo.get("BUA_Id").toString()));
				foxMsg.setFromNickName(userInfo.get("nickName").toString());
				foxMsg.setFromLogo(userInfo.get("Logo").toString());
			} catch (NetLinkFailedException e) {
				e.printStackTrace();
			}
		}

		msgHandler(foxMsg);
	}

	/**
	 * The main screen is in front: refreshes the message tab when it is showing, otherwise puts
	 * the unread count on the message tab's badge.
	 */
	protected void setMainActivityShow(final MainActivity activity, final FoxMsg foxMsg) {

		if (activity.getEnumMain() == EnumMain.MESSAGEMAIN) {

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					chatListener.executeRefurbish(foxMsg);
				}
			});

		} else {

			// The bottom bar: item 2 (messages) -> its FrameLayout -> the badge TextView.
			LinearLayout view = (LinearLayout) activity.findViewById(R.id.fox_bottom_navigation_all_layout);
			FrameLayout frameLayout = (FrameLayout) ((LinearLayout) view.getChildAt(2)).getChildAt(0);
			TextView textView = (TextView) frameLayout.getChildAt(1);

			int unRead = new MsgHelper(ContextUtil.getInstance()).getAllUnreadCount(foxMsg.getToOpenAccount());

			if (unRead != 0) {

				Message message = Message.obtain();
				message.obj = textView;
				message.arg1 = unRead;
				message.what = SHOW_UNREAD_COUNT;

				updateUi(message);
			}
		}
	}
}
