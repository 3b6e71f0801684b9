/*
 * Encodes a byte array as standard Base64 text using the JDK encoder.
 */
package com.wellebex.mcapi.util;

/**
 * Base64编码，交由java.util.Base64完成
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
