package cn.seltezo.security.pkcs11;

import cn.seltezo.security.pkcs11.jna.CK_ATTRIBUTE;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key held as an object on a token, with the session it was made on (a session object lives as
 * long as that session). Its value stays on the token, so it has no encoding.
 */
abstract class P11Key implements Key {

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so a deserialized key has a null session.
	 */
	final transient Session session;

	/**
	 * Handle of the key object on the token.
	 */
	final long keyID;

	private final String algorithm;

	P11Key(Session session, long keyID, String algorithm) {
		this.session = session;
		this.keyID = keyID;
		this.algorithm = algorithm;
	}

	/**
	 * The key records only the session, the handle and the algorithm.
	 */
	static PublicKey publicKey(Session session, long keyID, String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
		return new P11PublicKey(session, keyID, algorithm);
	}

	static PrivateKey privateKey(Session session, long keyID, String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
		return new P11PrivateKey(session, keyID, algorithm);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * A null format and encoding is the JCA convention for a key that cannot be exported.
	 */
	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}

	private static final class P11PublicKey extends P11Key implements PublicKey {
		private static final long serialVersionUID = 1L;

		P11PublicKey(Session session, long keyID, String algorithm) {
			super(session, keyID, algorithm);
		}
	}

	private static final class P11PrivateKey extends P11Key implements PrivateKey {
		private static final long serialVersionUID = 1L;

		P11PrivateKey(Session session, long keyID, String algorithm) {
			super(session, keyID, algorithm);
		}
	}
}
