/*
 * Converts hex text of DER bytes to bytes, trimming surrounding whitespace first.
 */
package com.obrenor.util;

/**
 * DER数据工具
 */
public class DERUtils {

	/**
	 * 十六进制字符串编码的DER数据转字节数组
	 */
	public static byte[] HexStringToBytes(String hex) {
		return DataUtil.transformHexStringToByteArray(hex.trim());
	}
}
