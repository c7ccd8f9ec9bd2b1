package cn.seltezo.security.pkcs11;

import cn.seltezo.security.pkcs11.jna.CK_ATTRIBUTE;
import cn.seltezo.security.pkcs11.jna.PKCS11;
import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * The token in the configured slot of a TopPKCS11Provider's device. Sessions are kept open in a
 * pool once released, so session objects (keys imported with CKA_TOKEN false) stay valid.
 */
final class Token {

	final TopPKCS11Provider provider;

	final Config config;

	final PKCS11 p11;

	private final long slotID;

	private final List<Session> idle = new ArrayList<Session>();

	Token(TopPKCS11Provider provider) throws IOException, PKCS11Exception {
		this.provider = provider;
		this.config = provider.config;
		// Loads the module named in the configuration. A failure here fails the construction of
		// the provider.
		this.p11 = PKCS11.getInstance(config.getLibrary(), PKCS11.DEFAULT_FUNCTION_LIST_NAME, null, false);
		long slot = config.getSlotID();
		if (slot < 0) {
			// The argument true lists only the slots that hold a token.
			long[] slots = p11.C_GetSlotList(true);
			if (slots.length == 0) {
				throw new IOException("No token present: " + config.getLibrary());
			}
			slot = slots[0];
		}
		this.slotID = slot;
	}

	/**
	 * Throws ProviderException when the slot holds no token any more.
	 */
	void ensureValid() {
		try {
			// Asks the module again on every call.
			p11.C_GetTokenInfo(slotID);
		} catch (PKCS11Exception e) {
			throw new ProviderException("Token not available: " + e.getMessage(), e);
		}
	}

	Session getObjSession() throws PKCS11Exception {
		return getSession();
	}

	Session getOpSession() throws PKCS11Exception {
		return getSession();
	}

	private synchronized Session getSession() throws PKCS11Exception {
		// The most recently released session is handed out first. Sessions are never closed, so
		// the pool grows to the highest number in use at once.
		if (!idle.isEmpty()) {
			return idle.remove(idle.size() - 1);
		}
		// 6 is 4 | 2.
		return new Session(p11.C_OpenSession(slotID, 6L, null, null)); // CKF_SERIAL_SESSION | CKF_RW_SESSION
	}

	synchronized void releaseSession(Session session) {
		// Null is ignored, and a Session released twice is pooled only once, so it is never handed
		// to two callers.
		if (session != null && !idle.contains(session)) {
			idle.add(session);
		}
	}

	/**
	 * The template for operation op on an object of the given class and key type: the device
	 * configuration adds no attributes, so it is the one given.
	 */
	CK_ATTRIBUTE[] getAttributes(String op, long type, long alg, CK_ATTRIBUTE[] attrs) {
		return attrs;
	}
}
