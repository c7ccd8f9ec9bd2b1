/*
 * Subtype of CryptoException, so a catch of CryptoException also catches it.
 */
package com.obrenor.cryptorole;

/**
 * 不支持的算法、密钥或证书类型
 */
public class NotSupportException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public NotSupportException(String message) {
		super(message);
	}
}
