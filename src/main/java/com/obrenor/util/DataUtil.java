/*
 * Converts between byte arrays and hex strings, two digits per byte.
 */
package com.obrenor.util;

/**
 * 字节数组与十六进制字符串转换
 */
public class DataUtil {

	/**
	 * 字节数组转大写十六进制字符串
	 */
	public static String transformByteArrayToHexString(byte[] data) {
		return transformByteArrayToHexString(data, true);
	}

	/**
	 * 字节数组转十六进制字符串
	 * 
	 * @param upperCase
	 *            是否大写
	 */
	public static String transformByteArrayToHexString(byte[] data, boolean upperCase) {
		if (data == null) {
			return null;
		}
		String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask keeps only the nibble after sign extension, so byte 0xAB gives index 10
			// then 11, which is "AB".
			sb.append(digits.charAt((b >> 4) & 0x0f)).append(digits.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串（大小写均可）转字节数组
	 */
	public static byte[] transformHexStringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Each pair is read in base 16 and cast, so "ff" gives byte -1; a non-hex pair throws
			// NumberFormatException.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
