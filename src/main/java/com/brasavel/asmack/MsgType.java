package com.brasavel.asmack;

/**
 * 消息类型。The code is stored in the local database (FoxMsg.msgType) and carried on the wire as the
 * message property "msgType", so the numbers must stay as they are.
 */
public enum MsgType
{
	FRIENDCHAT(1),
	FRIENDREQ(2),
	CIRCLEMSG(3),
	DIRBS(4),
	TASKMSG(5);

	private int nCode;

	private MsgType(int _nCode)
	{
		this.nCode = _nCode;
	}

	@Override
	public String toString()
	{
		// The numeric code, such as "3": MsgHelper puts it into SQL against the int column msgType.
		return String.valueOf(this.nCode);
	}

	public int getType()
	{
		return this.nCode;
	}

	/**
	 * 根据MessageType类型的字段，解析成相应的消息类型
	 */
	public static MsgType analyzeIntToMsgType(int type)
	{
		// Stays null for an unknown code.
		MsgType msgType = null;
		switch (type)
		{
		case 1:
			msgType = MsgType.FRIENDCHAT;
			break;
		case 2:
			msgType = MsgType.FRIENDREQ;
			break;
		case 3:
			msgType = MsgType.CIRCLEMSG;
			break;
		case 4:
			msgType = MsgType.DIRBS;
			break;
		case 5:
			msgType = MsgType.TASKMSG;
			break;
		}
		return msgType;
	}
}
