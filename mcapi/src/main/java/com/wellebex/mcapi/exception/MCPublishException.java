/*
 * Checked exception for publish failures that holds only a message; it extends Exception directly.
 */
package com.wellebex.mcapi.exception;

// 发布消息异常
public class MCPublishException extends Exception
{
	public MCPublishException(String message)
	{
		super(message);
	}
}
