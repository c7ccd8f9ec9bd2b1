package com.obrenor.svm;

import com.obrenor.cert.X509Certificate;

/**
 * The signer certificate, the signature value (encrypted digest) and the signed data of a verified
 * PKCS#7 signature.
 */
public class SignerAndEncryptedDigest {
	private X509Certificate signer;
	private byte[] encryptedDigest;
	private byte[] oriData;

	public X509Certificate getSigner() {
		return signer;
	}

	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}

	public byte[] getEncryptedDigest() {
		// Returns the stored array itself, with no copy.
		return encryptedDigest;
	}

	public void setEncryptedDigest(byte[] encryptedDigest) {
		this.encryptedDigest = encryptedDigest;
	}

	/**
	 * Only settable; this class offers no getter for it.
	 */
	public void setOriData(byte[] oriData) {
		this.oriData = oriData;
	}
}
