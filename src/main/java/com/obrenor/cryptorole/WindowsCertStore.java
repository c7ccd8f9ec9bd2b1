package com.obrenor.cryptorole;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * The personal certificate store of Windows ("Windows-MY" of the SunMSCAPI
 * provider); its private keys sign under that provider.
 */
public class WindowsCertStore {
	private KeyStore keyStore;

	public WindowsCertStore() throws GeneralSecurityException, IOException {
		keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		// Windows-MY reads from the OS store, so it takes no stream or password; load(null, null)
		// is the required form.
		keyStore.load(null, null);
	}

	/**
	 * Return the private key of the certificate, or null if the store holds no
	 * private key for it.
	 */
	public PrivateKey getPrivateKey(X509Certificate cert) throws GeneralSecurityException {
		// A certificate that is not in the store gives a null alias.
		String alias = keyStore.getCertificateAlias(cert);
		if (alias == null || !keyStore.isKeyEntry(alias))
			return null;
		// The password is null because SunMSCAPI keys are protected by the OS, not by a Java
		// password.
		Key key = keyStore.getKey(alias, null);
		return key instanceof PrivateKey ? (PrivateKey) key : null;
	}

	public Provider getProvider() {
		return keyStore.getProvider();
	}
}
