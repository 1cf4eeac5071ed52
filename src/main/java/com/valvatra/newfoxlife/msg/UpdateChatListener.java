package com.valvatra.newfoxlife.msg;

import com.valvatra.newfoxlife.msgdb.FoxMsg;

/**
 * Called only for a message from the chat already on screen, after it is saved as read.
 */
public interface UpdateChatListener {
	/**
	 * 刷新 聊天页面 (如果在聊天页面接收消息，则更新聊天页面)
	 * 
	 * @param msg
	 *            更新到聊天记录中
	 */
	void executeRefurbish(FoxMsg msg);
}
