/*
 * Holds one process-wide signing identity loaded from the keystore that ServerConfig describes.
 * The first getInstance call builds a KeyStoreService and reads the certificate and private key
 * stored under the configured alias. Later calls return that same object, whatever config they
 * pass.
 */
package com.obrenor.base.service;

import com.obrenor.base.ServerConfig;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class ServerKeyStore {

	private static final Logger log = Logger.getLogger(ServerKeyStore.class);

	private static ServerKeyStore service = null;

	private KeyStoreService kss = null;

	private X509Certificate cert = null;

	private PrivateKey priKey = null;

	private boolean initFlag = false;

	private ServerKeyStore() {

	}

	/**
	 * If init throws, getInstance leaves service null, so the next call tries to build it again.
	 */
	private ServerKeyStore(ServerConfig config) throws Exception {
		if (!initFlag) {
			init(config);
		}
	}

	private void init(ServerConfig config) throws Exception {
		log.info(">>init()");

		kss = new KeyStoreService(config.getSigncertpath(),
				config.getSigncerttype(), config.getSignkeyalias(), config
						.getSignfilepwd(), config.getSignkeypass());
		cert = kss.getCertificate(config.getSignkeyalias());
		// For a jks keystore the key password unlocks the private key; any other or null type uses
		// the file password.
		if ((config.getSigncerttype() != null)
				&& (config.getSigncerttype().equalsIgnoreCase("jks"))) {
			priKey = kss.getPrivateKey(config.getSignkeyalias(), config
					.getSignkeypass());
		} else {
			priKey = kss.getPrivateKey(config.getSignkeyalias(), config
					.getSignfilepwd());
		}
		initFlag = true;
	}

	public boolean containsId(String id) throws KeyStoreException {
		log.info(new StringBuilder(">>containsId(").append(id).append(")")
				.toString());
		// kss is set only by init, so this relies on an instance obtained through getInstance.
		return kss.containsId(id);
	}

	public X509Certificate getCert() {
		log.info(">>getCert()");
		return cert;
	}

	public PrivateKey getPrivateKey() {
		log.info(">>getPrivateKey()");
		return priKey;
	}

	public static synchronized ServerKeyStore getInstance(ServerConfig config)
			throws Exception {
		log.info(">>getInstance(.)");
		// Synchronized, so two threads calling first at the same time share one instance.
		if (service == null) {
			service = new ServerKeyStore(config);
		}
		return service;
	}
}
