/*
 * Turns an object into bytes and back with standard Java serialization. ByteToObject reverses
 * ObjectToByte. Both work only in memory, through byte-array streams.
 */
package com.wellebex.mcapi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MCTranslate {

	public static final int BYTE_SIZE = 2048;
	/**
	 * Throws NotSerializableException, a subtype of IOException, when obj or any object it refers
	 * to is not Serializable.
	 */
	public static byte[] ObjectToByte(Object obj) throws IOException {
		byte[] bytes = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oo = new ObjectOutputStream(bo);
		oo.writeObject(obj);		
		bytes = bo.toByteArray();
		bo.close();
		oo.close();
		return bytes;
	}
	/**
	 * Throws ClassNotFoundException when a class named in the bytes cannot be loaded.
	 */
	public static Object ByteToObject(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
		ObjectInputStream oi = new ObjectInputStream(bi);
		Object obj = oi.readObject();
		bi.close();
		oi.close();
		return obj;
	}
}
