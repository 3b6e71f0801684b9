/*
 * General checked exception of the message center; it carries only a text message.
 */
package com.wellebex.mcapi.exception;

// 消息中心总异常
public class MCException extends Exception
{
	public MCException(String message)
	{
		super(message);
	}
}
