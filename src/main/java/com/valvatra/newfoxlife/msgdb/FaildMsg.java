package com.valvatra.newfoxlife.msgdb;

import com.brasavel.asmack.MsgType;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A message that could not be sent, kept so it is not lost.
 */
@Table(name = "FaildMsg")
public class FaildMsg {
	@Id
	private int id;
	private String name;// 接收人的openAccount
	private String body;// 消息内容
	private String msgTime;// 消息时间（毫秒）
	private int msgType;// 消息类型

	public FaildMsg() {
		// The time of failure, unless the caller gives the message's own time.
		this.msgTime = System.currentTimeMillis() + "";
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	// Stored as the int code, as in FoxMsg.
	public void setMsgType(MsgType type) {
		this.msgType = type.getType();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public int getMsgType() {
		return msgType;
	}
}
