/*
 * Picks the MsgParent subclass that handles a message by its type, giving each one the same
 * message, listener and handler.
 */
package com.valvatra.newfoxlife.msg;

import android.os.Handler;

import com.brasavel.asmack.Msg;
import com.brasavel.asmack.MsgType;

public class MsgFactory {	
	Msg msg;
	UpdateChatListener chatListener;
	Handler handler;
	MsgParent msgParent;
	public MsgFactory(Msg msg, UpdateChatListener chatListener, Handler handler){
		this.msg=msg;
		this.chatListener=chatListener;
		this.handler=handler;
	}
	public MsgParent getMsgHandler(){
		switch (msg.getType()) {
		case TASKMSG:	
			msgParent=new TaskMsgHandler(msg,chatListener,handler);
			break;
		case FRIENDCHAT:
			msgParent=new ChatMsgHandler(msg,chatListener,handler);
			break;
		case DIRBS:	
			msgParent=new DribMsgHandler(msg,chatListener,handler);
			break;
		case CIRCLEMSG:	
			msgParent=new CircleMsgHandler(msg,chatListener,handler);
			break;
		// For other types the field stays null, so getMsgHandler returns null.
		default:
			break;
		}
		return msgParent;
	}
}
