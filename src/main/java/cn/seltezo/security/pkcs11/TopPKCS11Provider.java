package cn.seltezo.security.pkcs11;

import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * A JCA provider over one PKCS#11 device, set up by its device configuration file (see Config;
 * P11ConfigUtils gives the file of a device). It offers Cipher "SM2" and KeyFactory "SM2" on the
 * token in the configured slot.
 */
public final class TopPKCS11Provider extends Provider {

	private static final long serialVersionUID = 1L;

	final transient Config config;

	private final transient Token token;

	public TopPKCS11Provider(File configFile) throws IOException, PKCS11Exception {
		this(new Config(configFile));
	}

	private TopPKCS11Provider(Config config) throws IOException, PKCS11Exception {
		// Providers are told apart by name, so two configuration files with the same name give
		// providers with the same name.
		super("TopPKCS11-" + config.getName(), 1.0d, "PKCS#11 provider for " + config.getLibrary());
		this.config = config;
		// config must be assigned first, because the Token constructor reads provider.config
		// before it loads the module and picks the slot.
		this.token = new Token(this);
		putService(new P11Service("Cipher", "P11SM2Cipher"));
		putService(new P11Service("KeyFactory", "P11SM2KeyFactory"));
	}

	Token getToken() {
		return token;
	}

	private final class P11Service extends Service {

		P11Service(String type, String className) {
			super(TopPKCS11Provider.this, type, "SM2", "cn.seltezo.security.pkcs11." + className, null, null);
		}

		/**
		 * Builds the engine directly with this provider's token. The class name given to Service
		 * is not used for it, and constructorParameter is ignored.
		 */
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			if (getType().equals("KeyFactory")) {
				return new P11SM2KeyFactory(token, getAlgorithm());
			}
			try {
				// Every type other than KeyFactory gets the cipher, whose mechanism is the CKM_SM2
				// value from the configuration.
				return new P11SM2Cipher(token, getAlgorithm(), config.getSMConstants().CKM_SM2);
			} catch (PKCS11Exception e) {
				throw new NoSuchAlgorithmException("Could not open a session for the SM2 cipher: " + e.getMessage(), e);
			}
		}
	}
}
