/*
 * Chat message record stored by the afinal FinalDb ORM in table FoxMsg, with the int id as primary
 * key. The full constructor fills sender and receiver fields, marks the message read, stores the
 * MsgType as its int code and derives msgGroup from the two open accounts. setMsgType and
 * getMsgType convert between MsgType and that stored int.
 */
package com.valvatra.newfoxlife.msgdb;

import com.brasavel.asmack.MsgType;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "FoxMsg")
public class FoxMsg {
	@Id
	private int id;
	private int fromId;// 消息体的from Id
	private String fromOpenAccount;// 消息体的的FROM From.
	private String fromNickName;// 消息体的的FROM NAME From.
	private String fromLogo;// 发消息人的头像地址
	private int toId;// 消息体的的to Id
	private String toOpenAccount;// 消息体的的to To
	private String toNickName;// 消息体的的to name to
	private String toLogo;// 对方头像地址
	private String msgContent;// 消息体的content 消息内容
	private String msgDate;// 消息体的date date
	/**
	 * True for messages built by the full constructor; callers such as the message handler set it
	 * to false for messages not yet seen.
	 */
	private boolean isRead;// 是否已读
	/**
	 * Kept as an int so it can be stored as a plain column; only the MsgType accessors should
	 * touch it.
	 */
	private int msgType;// 消息类型
	/**
	 * Built from sender then receiver, so a message from a to b gets "a_b" while b's reply to a
	 * gets "b_a", unless set otherwise.
	 */
	private String msgGroup;// 消息组(会话记录) ： fromOpenAccount_toOpenAccount
	private boolean isIn;// 是进来的消息还是发送出去的消息

	/**
	 * Leaves every field at its Java default, so isRead is false and msgType is 0 until set.
	 */
	public FoxMsg() {
	}

	// /创建用以数据库存储。
	public FoxMsg(int fromId, String fromOpenAccount, String fromNickName,
			String fromLogo, int toId, String toOpenAccount,
			String toNickName, String toLogo, String msgContent, String msgDate,
			MsgType msgType, boolean isIn) {
		super();
		this.fromId = fromId;
		this.fromOpenAccount = fromOpenAccount;
		this.fromNickName = fromNickName;
		this.fromLogo = fromLogo;
		this.toId = toId;
		this.toOpenAccount = toOpenAccount;
		this.toNickName = toNickName;
		this.toLogo = toLogo;
		this.msgContent = msgContent;
		this.msgDate = msgDate;
		this.isRead = true;
		// A null MsgType throws NullPointerException here.
		this.msgType = msgType.getType();
		this.msgGroup = fromOpenAccount + "_" + toOpenAccount;
		this.isIn = isIn;
	}

	public String getFromLogo() {
		return fromLogo;
	}

	public void setFromLogo(String fromLogo) {
		this.fromLogo = fromLogo;
	}

	public String getToLogo() {
		return toLogo;
	}

	public void setToLogo(String toLogo) {
		this.toLogo = toLogo;
	}

	public void setMsgType(MsgType type) {
		this.msgType = type.getType();
	}

	/**
	 * Turns the stored int back into a MsgType through MsgType.analyzeIntToMsgType.
	 */
	public MsgType getMsgType() {
		return MsgType.analyzeIntToMsgType(msgType);
	}

	public boolean isIn() {
		return isIn;
	}

	/**
	 * The getter isIn and this setter both work on the isIn field: true for a received message,
	 * false for one sent.
	 */
	public void setIn(boolean isIn) {
		this.isIn = isIn;
	}

	public String getMsgGroup() {
		return msgGroup;
	}

	public void setMsgGroup(String msgGroup) {
		this.msgGroup = msgGroup;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public String getFromOpenAccount() {
		return fromOpenAccount;
	}

	public void setFromOpenAccount(String fromOpenAccount) {
		this.fromOpenAccount = fromOpenAccount;
	}

	public String getFromNickName() {
		return fromNickName;
	}

	public void setFromNickName(String fromNickName) {
		this.fromNickName = fromNickName;
	}

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public String getToOpenAccount() {
		return toOpenAccount;
	}

	public void setToOpenAccount(String toOpenAccount) {
		this.toOpenAccount = toOpenAccount;
	}

	public String getToNickName() {
		return toNickName;
	}

	public void setToNickName(String toNickName) {
		this.toNickName = toNickName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
}
