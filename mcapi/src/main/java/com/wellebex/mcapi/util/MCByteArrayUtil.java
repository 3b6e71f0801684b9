/*
 * Converts int and long values to and from big-endian byte arrays. Every public method delegates
 * to one of two private loops, using a size of 4 or 8 bytes.
 */
package com.wellebex.mcapi.util;

/**
 * 整数与字节数组互转，高位在前
 */
public class MCByteArrayUtil
{
	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		return (int)byteArrayToLong(data, offset, 4);
	}

	public static long byteArrayToLong(byte[] data, int offset)
	{
		return byteArrayToLong(data, offset, 8);
	}

	private static byte[] longToByteArray(long value, int size)
	{
		byte[] data = new byte[size];
		// Fills the array from the last byte backward, so 0x01020304 becomes 01 02 03 04.
		for (int i = size - 1; i >= 0; i--)
		{
			data[i] = (byte)value;
			value >>= 8;
		}
		return data;
	}

	private static long byteArrayToLong(byte[] data, int offset, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
		{
			// The 0xFF mask stops negative bytes from sign-extending. Reading past the end of data
			// throws ArrayIndexOutOfBoundsException.
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}
