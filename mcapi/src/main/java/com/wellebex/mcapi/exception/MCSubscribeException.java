/*
 * Checked exception carrying only a message, thrown when a subscriber cannot be built.
 */
package com.wellebex.mcapi.exception;

// 订阅消息异常
public class MCSubscribeException extends Exception
{
	public MCSubscribeException(String message)
	{
		super(message);
	}
}
