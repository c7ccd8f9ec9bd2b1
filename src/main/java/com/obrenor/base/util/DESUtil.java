/*
 * Encrypts and decrypts configuration passwords with a fixed built-in key. encrymessage turns
 * UTF-8 text into hex ciphertext and decrymessage reverses it, both through doCipher.
 */
package com.obrenor.base.util;

import com.obrenor.base.CAConstant;
import com.obrenor.util.DataUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置文件中口令的加解密（DESede/ECB/PKCS5Padding，密文为十六进制文本）
 */
public class DESUtil {

	/**
	 * 内置的24字节DESede密钥
	 */
	private static final byte[] KEY = "obrenor-security-cfg-key".getBytes();

	/**
	 * 加密明文，返回十六进制密文
	 */
	public static String encrymessage(String message) throws Exception {
		return DataUtil.transformByteArrayToHexString(doCipher(Cipher.ENCRYPT_MODE, message.getBytes(CAConstant.UTF8)));
	}

	/**
	 * 解密十六进制密文，返回明文
	 */
	public static String decrymessage(String message) throws Exception {
		return new String(doCipher(Cipher.DECRYPT_MODE, DataUtil.transformHexStringToByteArray(message)), CAConstant.UTF8);
	}

	private static byte[] doCipher(int mode, byte[] data) throws Exception {
		// A new Cipher is created on each call, so concurrent calls share no cipher state.
		Cipher cipher = Cipher.getInstance(CAConstant.SYMENCRYPTION_ALGORITHM);
		cipher.init(mode, new SecretKeySpec(KEY, CAConstant.SECRETKEY_ALGORITHM));
		return cipher.doFinal(data);
	}
}
