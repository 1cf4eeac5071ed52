package com.brasavel.asmack;

/**
 * 网络连接失败: there is no logged-in connection to the chat server, or the server did not answer.
 */
public class NetLinkFailedException extends Exception
{

	private static final long serialVersionUID = 1L;

	public NetLinkFailedException(String message)
	{
		super(message);
	}

	public NetLinkFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
