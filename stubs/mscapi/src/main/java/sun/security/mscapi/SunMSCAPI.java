/*
 * Stand-in for the JDK's SunMSCAPI provider (the Windows certificate stores of Microsoft CryptoAPI),
 * which a machine other than Windows lacks. Registered under the same name, "SunMSCAPI", it gives:
 * - KeyStore "Windows-MY": the entries of the PKCS #12 file named by the system property
 *   "sunmscapi.pfx" (its password in "sunmscapi.pfx.password", empty if unset); like the Windows
 *   store it is loaded with no stream and no password, and its keys are read with none;
 * - Signature "SHA1withRSA": the JDK's own RSA signature (SunRsaSign).
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", 1.0, "Stand-in for SunMSCAPI: Windows-MY read from a PKCS #12 file");
		put("KeyStore.Windows-MY", MyKeyStore.class.getName());
		put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
	}

	/** "Windows-MY" over the PKCS #12 file named by the system property "sunmscapi.pfx". */
	public static final class MyKeyStore extends KeyStoreSpi {
		private final char[] password = System.getProperty("sunmscapi.pfx.password", "").toCharArray();
		private KeyStore store;

		public void engineLoad(InputStream stream, char[] storePassword)
				throws IOException, NoSuchAlgorithmException, CertificateException {
			try {
				store = KeyStore.getInstance("PKCS12");
			} catch (KeyStoreException e) {
				throw new NoSuchAlgorithmException(e);
			}
			// If sunmscapi.pfx is unset, getProperty gives null and this constructor throws
			// NullPointerException; the JDK's SunMSCAPI needs no such setting and reads the user's
			// Windows store.
			InputStream in = new FileInputStream(System.getProperty("sunmscapi.pfx"));
			try {
				store.load(in, password);
			} finally {
				in.close();
			}
		}

		public Key engineGetKey(String alias, char[] keyPassword)
				throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return store.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return store.getCertificateChain(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Certificate engineGetCertificate(String alias) {
			try {
				return store.getCertificate(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public String engineGetCertificateAlias(Certificate cert) {
			try {
				return store.getCertificateAlias(cert);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Date engineGetCreationDate(String alias) {
			try {
				return store.getCreationDate(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Enumeration<String> engineAliases() {
			try {
				return store.aliases();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineContainsAlias(String alias) {
			return engineGetCertificate(alias) != null;
		}

		public int engineSize() {
			try {
				return store.size();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineIsKeyEntry(String alias) {
			try {
				return store.isKeyEntry(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineIsCertificateEntry(String alias) {
			try {
				return store.isCertificateEntry(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public void engineSetKeyEntry(String alias, Key key, char[] keyPassword, Certificate[] chain)
				throws KeyStoreException {
			// This method, the other setters and engineDeleteEntry always throw in this stub. The
			// JDK's Windows-MY adds and removes entries in the Windows store.
			throw new KeyStoreException("read-only stand-in");
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
				throws KeyStoreException {
			throw new KeyStoreException("read-only stand-in");
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("read-only stand-in");
		}

		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("read-only stand-in");
		}

		public void engineStore(OutputStream stream, char[] storePassword) throws IOException {
			throw new IOException("read-only stand-in");
		}
	}

	/** "SHA1withRSA" made by the JDK's SunRsaSign provider. */
	public static final class SHA1withRSA extends SignatureSpi {
		private final Signature signature;

		public SHA1withRSA() throws GeneralSecurityException {
			signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		}

		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			signature.initVerify(publicKey);
		}

		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			signature.initSign(privateKey);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			signature.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			signature.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return signature.sign();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return signature.verify(sigBytes);
		}

		@SuppressWarnings("deprecation")
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException(param);
		}

		@SuppressWarnings("deprecation")
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException(param);
		}
	}
}
