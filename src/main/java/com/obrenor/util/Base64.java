/*
 * Standard Base64: encode gives one line without breaks, and decode skips line breaks and other
 * characters outside the alphabet.
 */
package com.obrenor.util;

/**
 * Base64编解码（标准字母表，编码结果为一行；解码忽略换行）
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
