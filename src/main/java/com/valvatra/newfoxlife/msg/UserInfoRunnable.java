/*
 * Passes a nickname, logo string and id to setMyVcard on the app manager's XmppUtils when run, so
 * a caller can do this on a worker thread.
 */
package com.valvatra.newfoxlife.msg;

import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

public class UserInfoRunnable implements Runnable {

	private String nickName;
	private String logoString;
	private String id;

	public UserInfoRunnable(String nickName, String logoString, String id) {
		this.nickName = nickName;
		this.logoString = logoString;
		this.id = id;
	}

	@Override
	public void run() {
		// Any exception is printed and swallowed, so a failure leaves no sign for the caller.
		try {
			NewFoxAppManager
					.getInstance()
					.getXmppUtils()
					.setMyVcard(nickName, logoString, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
