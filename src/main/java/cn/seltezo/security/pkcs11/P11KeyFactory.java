package cn.seltezo.security.pkcs11;

import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Base of the key factories of TopPKCS11Provider: keys given to them are imported into the token.
 */
abstract class P11KeyFactory extends KeyFactorySpi {

	final Token token;

	private final String algorithm;

	P11KeyFactory(Token token, String algorithm) {
		this.token = token;
		this.algorithm = algorithm;
	}

	/**
	 * The key as a key on the token: a P11Key as it is, any other key imported through the
	 * provider's KeyFactory for the algorithm.
	 */
	static P11Key convertKey(Token token, Key key, String algorithm) throws PKCS11Exception, InvalidKeyException {
		// Goes through the provider's own KeyFactory, so that the key is imported into this
		// provider's token.
		if (!(key instanceof P11Key)) {
			try {
				key = KeyFactory.getInstance(algorithm, token.provider).translateKey(key);
			} catch (NoSuchAlgorithmException e) {
				// A provider without a KeyFactory for the algorithm cannot import the key.
				throw new InvalidKeyException(e);
			}
			// Guards against a factory that returns a key not held on the token.
			if (!(key instanceof P11Key)) {
				throw new InvalidKeyException("The token did not take the " + algorithm + " key");
			}
		}
		return (P11Key) key;
	}

	abstract PublicKey implTranslatePublicKey(PublicKey key) throws InvalidKeyException;

	abstract PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException;

	/**
	 * The subclass stores the session it takes in session[0], so engineGetKeySpec can release it
	 * even when reading fails.
	 */
	abstract KeySpec implGetPublicKeySpec(P11Key key, Class<? extends KeySpec> keySpec, Session[] session)
			throws PKCS11Exception, InvalidKeySpecException;

	abstract KeySpec implGetPrivateKeySpec(P11Key key, Class<? extends KeySpec> keySpec, Session[] session)
			throws PKCS11Exception, InvalidKeySpecException;

	/**
	 * Factory for keys that are not on the token.
	 */
	abstract KeyFactory implGetSoftwareFactory() throws GeneralSecurityException;

	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		// A missing token fails with ProviderException before any import is tried.
		token.ensureValid();
		// A key already on a token is returned as it is.
		if (key instanceof P11Key) {
			return key;
		} else if (key instanceof PublicKey) {
			return implTranslatePublicKey((PublicKey) key);
		} else if (key instanceof PrivateKey) {
			return implTranslatePrivateKey((PrivateKey) key);
		}
		// Keys that are neither public nor private, such as secret keys, end here.
		throw new InvalidKeyException("Only " + algorithm + " public and private keys are supported");
	}

	/**
	 * A key on the token is read back through the session the subclass takes, which is released
	 * here; any other key is handed to the software factory.
	 */
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		token.ensureValid();
		if (!(key instanceof P11Key)) {
			try {
				return implGetSoftwareFactory().getKeySpec(key, keySpec);
			} catch (GeneralSecurityException e) {
				throw new InvalidKeySpecException(e);
			}
		}
		// releaseSession ignores null, so a subclass that takes no session needs nothing more.
		Session[] session = new Session[1];
		try {
			KeySpec spec = key instanceof PublicKey ? implGetPublicKeySpec((P11Key) key, keySpec, session)
					: implGetPrivateKeySpec((P11Key) key, keySpec, session);
			// A spec of another class fails here with ClassCastException, not
			// InvalidKeySpecException.
			return keySpec.cast(spec);
		} catch (PKCS11Exception e) {
			throw new InvalidKeySpecException("Could not read the key from the token", e);
		} finally {
			token.releaseSession(session[0]);
		}
	}
}
