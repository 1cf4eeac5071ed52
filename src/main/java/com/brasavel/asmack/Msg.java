package com.brasavel.asmack;

/**
 * One received message: accounts are bare user names (open accounts), time is epoch milliseconds
 * as a decimal string.
 */
public class Msg
{

	private String from;
	private String to;
	private String body;
	private MsgType type;
	private String time;

	public Msg(String from, String to, String body, MsgType type, String time)
	{
		this.from = from;
		this.to = to;
		this.body = body;
		this.type = type;
		this.time = time;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getBody()
	{
		return body;
	}

	public MsgType getType()
	{
		return type;
	}

	public String getTime()
	{
		return time;
	}
}
