/*
 * Standard Base64 with strict decoding: any character outside the alphabet throws
 * IllegalArgumentException, and trailing padding may be omitted.
 */
package com.obrenor.util;

/**
 * 严格的Base64编解码：含非法字符的输入抛出IllegalArgumentException，末尾可省略补位。
 */
public class Base64c {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
