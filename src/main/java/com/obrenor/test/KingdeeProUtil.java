/*
 * Converts between hex text and Base64. parser turns hex into bytes and then into single-line
 * Base64, turnParser reverses that, and main decodes one hex string and reads it as UTF-8 text.
 */
package com.obrenor.test;

import com.obrenor.util.Base64;
import com.obrenor.util.DataUtil;

import java.io.UnsupportedEncodingException;

public class KingdeeProUtil {
	public static void main(String[] args) throws UnsupportedEncodingException {
		String test1 = "32646137313038652D653634312D346234632D626237642D666530306539323661616232";
		String test2 = "E4B88AE6B5B7E699A8E699BAE794B5E88491E59BBEE69687E8AEBEE8AEA1E69C89E99990E585ACE58FB8303330303032363235383631353630";
		String str1 = "示例五号有限公司000000000000000000000000";
		// Each pair of hex digits becomes one byte, and the bytes are then read as UTF-8 text.
		byte[] b = DataUtil.transformHexStringToByteArray(test1);
		System.out.println(new String(b, "utf-8"));
	}
	
	/**
	 * Hex to Base64, as one line.
	 */
	public static String parser(String hexStr) {
		String tempCertStr = Base64.encode(DataUtil
				.transformHexStringToByteArray(hexStr));
		return tempCertStr.replace("\n", "");
	}
	
	/**
	 * Inverse of parser: decodes the Base64 and writes each byte as two hex digits, with letter
	 * case set by DataUtil.
	 */
	public static String turnParser(String base64Str) {
		return DataUtil.transformByteArrayToHexString(Base64.decode(base64Str));
	}

}
