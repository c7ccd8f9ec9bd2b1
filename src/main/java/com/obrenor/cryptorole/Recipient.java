package com.obrenor.cryptorole;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The recipient of signed or enveloped messages: verifies signatures and
 * decrypts digital envelopes with its own certificate and private key.
 */
public abstract class Recipient {

	/** The private key of the recipient, set by initCertWithKey. */
	protected PrivateKey keyOfDecryptor;

	/** The certificate of the recipient, set by initCertWithKey. */
	protected X509Certificate certOfDecryptor;

	/** The signature algorithm used when the caller gives none. */
	protected String signAlgorithm = "SHA1WithRSA";

	/**
	 * The message for an operation that runs before initCertWithKey has set the key and
	 * certificate.
	 */
	protected String notInitializeKeyMessage = "The certificate and private key are not initialized, please invoke initCertWithKey first.";

	/**
	 * Initialize the cert and private key from a key store of type JKS.
	 */
	public abstract void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,
			String keyAlias, char[] keyPassword) throws NotSupportException, CryptoException;

	/**
	 * Initialize the cert and private key from a PKCS #12 file.
	 */
	public abstract void initCertWithKey(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException;

	/**
	 * Verify a raw (not PKCS #7) signature of the original message.
	 */
	public abstract boolean doVerify(byte[] originalMessage, byte[] encryptedDigest,
			X509Certificate signer, String signAlgorithm) throws NotSupportException, CryptoException;

	/**
	 * Verify a detached PKCS #7 signature and return the signer's certificate.
	 */
	public abstract X509Certificate verifySignature(byte[] originalMessage, byte[] signedData)
			throws CryptoException, SignatureVerifyException;

	/**
	 * Verify a PKCS #7 signature which includes the original message and
	 * return the signer's certificate.
	 */
	public abstract X509Certificate verifySignatureIncludeOriginal(byte[] signedDataIncludeOriginal)
			throws NotSupportException, CryptoException, SignatureVerifyException;

	/**
	 * Decrypt the enveloped message with the recipient's private key.
	 */
	public abstract byte[] decryptMessage(byte[] encryptedData) throws CryptoException;

	/**
	 * Decrypt the enveloped message in a file into another file.
	 */
	public abstract void decryptFile(String encryptedFileName, String destinationFileName)
			throws CryptoException, IOException;

	/**
	 * Decrypt a file whose header is an enveloped DES3Key|IV into another file.
	 */
	public abstract void decryptFileEx(String encryptedFileName, String destinationFileName)
			throws CryptoException;
}
