/*
 * Checked exception for a failed signature check. It can also hold the signer's certificate, set
 * through setSigner.
 */
package com.obrenor.cryptorole;

import java.security.cert.X509Certificate;

/**
 * 签名验证失败
 */
public class SignatureVerifyException extends Exception {

	private static final long serialVersionUID = 1L;

	private X509Certificate signer;

	public SignatureVerifyException(String message) {
		super(message);
	}

	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}
}
