package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The sender of messages: signs them with its own certificate and private key
 * and makes digital envelopes for the added recipients.
 */
public abstract class Sender {

	/** The private key of the signer, set by initCertWithKey. */
	protected PrivateKey keyOfSigner;

	/** The certificate of the signer, set by initCertWithKey. */
	protected X509Certificate certOfSigner;

	/** The signature algorithm; the digest name is the part before "With". */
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
	 * Add a recipient of the digital envelopes made by encryptMessage.
	 */
	public abstract void addRecipientCert(X509Certificate recipientCert);

	/**
	 * Return the certificate of the signer.
	 */
	public abstract X509Certificate getSignerCert();

	/**
	 * Make a PKCS #7 SignedData of the original message.
	 */
	public abstract byte[] signMessage(byte[] originalMessage) throws NotSupportException, CryptoException;

	/**
	 * Make a digital envelope of the original message for every added recipient.
	 */
	public abstract byte[] encryptMessage(byte[] originalMessage) throws NotSupportException, CryptoException;
}
