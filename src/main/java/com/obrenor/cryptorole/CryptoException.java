/*
 * Checked exception for cryptographic failures, built either from a message or around a cause.
 */
package com.obrenor.cryptorole;

/**
 * 密码运算异常
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
