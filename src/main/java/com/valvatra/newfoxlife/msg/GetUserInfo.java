/*
 * Fetches a user's vCard data on whatever thread runs it, then posts the result to the handler
 * under the caller's what code. The caller's object is added to the map under "object", so the
 * receiver can tell which request the reply belongs to. If nothing comes back, a map holding only
 * "object" is sent.
 */
package com.valvatra.newfoxlife.msg;

import android.os.Handler;
import android.os.Message;

import com.brasavel.asmack.NetLinkFailedException;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

public class GetUserInfo implements Runnable{
	private Handler handler;
	private int what;
	private String user;
	private String my;
	private Object object;
	public GetUserInfo(Handler handler,int what,String user,String my,Object object){
		this.handler = handler;
		this.what = what;
		this.user = user;
		this.my = my;
		this.object = object;
	}
	@Override
	public void run() {
		Map<String, Object> userMap = null;
		try {
			// Asks the XMPP utilities for the vCard data, passing my first and user second.
			userMap = NewFoxAppManager.getInstance().getXmppUtils().getUserVCardInfo(my,user);
		} catch (NetLinkFailedException e) {
			// 网络连接失败
			handler.sendEmptyMessage(520);
		}
		// After a NetLinkFailedException, userMap is still null, so the handler gets two messages:
		// first 520, then what with the object-only map.
		if (userMap != null) {
			userMap.put("object", object);
			Message msg = Message.obtain();
			msg.obj = userMap;
			msg.what = what;
			handler.sendMessage(msg);
		}else{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("object", object);
			Message msg = Message.obtain();
			msg.obj = map;
			msg.what = what;
			handler.sendMessage(msg);
		}
	}

}
