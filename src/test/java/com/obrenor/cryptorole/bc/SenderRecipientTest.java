/*
 * Runs the Bouncy Castle sender and recipient over keys and certificates made once for the class.
 * One RSA CA issues an RSA user, a second RSA user and an SM2 user, and setUp writes their keys
 * into PKCS#12 and JKS files. The tests sign and verify attached and detached PKCS#7 messages,
 * check raw signatures, and open two-recipient envelopes from every store. They also decrypt the
 * file layouts and sign through the Windows store signer. Every test reads the static keys,
 * certificates and files, so setUp must run before any of them.
 */
package com.obrenor.cryptorole.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.seltezo.security.sm.SM2KeyFactory;
import cn.seltezo.security.sm.TopSMProvider;

import com.obrenor.TestPki;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cryptorole.WindowsCertStore;
import com.obrenor.svm.SVM;

/** Signing, digital envelopes, file decryption and Windows-store signing. */
public class SenderRecipientTest {
	/**
	 * This is a class rule, so the store files made in setUp outlive each single test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final char[] PWD = "password".toCharArray();
	private static final byte[] TEXT = "原文 text".getBytes();
	private static X509Certificate rsaCert, sm2Cert, otherCert;
	private static PrivateKey rsaKey, sm2Key;
	private static File rsaPfx, rsaJks, sm2Pfx, sm2Jks, otherPfx;

	@BeforeClass
	public static void setUp() throws Exception {
		KeyPair ca = TestPki.rsaKeyPair(), rsa = TestPki.rsaKeyPair(), other = TestPki.rsaKeyPair();
		// a CA named by several RDNs: signers must write its name in the certificate's order
		X509Certificate caCert = TestPki.caCert("C=CN,O=Test Org,CN=Test RSA CA", ca);
		rsaKey = rsa.getPrivate();
		rsaCert = TestPki.userCert("CN=rsa", rsa.getPublic(), caCert, ca.getPrivate());
		otherCert = TestPki.userCert("CN=other", other.getPublic(), caCert, ca.getPrivate());
		rsaPfx = store("PKCS12", "rsa.pfx", rsaKey, rsaCert);
		rsaJks = store("JKS", "rsa.jks", rsaKey, rsaCert);
		otherPfx = store("PKCS12", "other.pfx", other.getPrivate(), otherCert);
		KeyPair bc = TestPki.sm2KeyPair();
		// The SM2 key pair is converted through SM2KeyFactory: the private key before it is stored
		// or used to sign, and the public key when the certificate is issued.
		sm2Key = (PrivateKey) SM2KeyFactory.INSTANCE.translateKey(bc.getPrivate());
		Security.addProvider(new TopSMProvider());
		sm2Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
				TestPki.userCert("CN=sm2", (PublicKey) SM2KeyFactory.INSTANCE.translateKey(bc.getPublic()), caCert, ca.getPrivate())
						.getEncoded()));
		sm2Pfx = store("PKCS12", "sm2.pfx", sm2Key, sm2Cert);
		sm2Jks = store("JKS", "sm2.jks", sm2Key, sm2Cert);
	}

	/** A key store file holding the key under the alias "key", protected by PWD. */
	private static File store(String type, String name, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		// Loading from null makes an empty store of the given type; PWD protects both the store
		// and the key entry.
		ks.load(null, null);
		ks.setKeyEntry("key", key, PWD, chain);
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		ks.store(out, PWD);
		out.close();
		return f;
	}

	/** A RecipientBcImpl initialised from a JKS (*.jks, alias "key") or PKCS#12 file. */
	private static RecipientBcImpl recipient(File file) throws Exception {
		RecipientBcImpl r = new RecipientBcImpl();
		// Files ending in .jks use the form that names the alias and key password; any other file
		// is opened as PKCS#12 with the store password alone.
		if (file.getName().endsWith(".jks"))
			r.initCertWithKey(file.getPath(), PWD, "key", PWD);
		else
			r.initCertWithKey(file.getPath(), PWD);
		return r;
	}

	@Test
	public void signMessageIsVerifiedAttachedAndDetached() throws Exception {
		RecipientBcImpl recipient = new RecipientBcImpl();
		Sender sender = new SenderBcImpl();
		sender.initCertWithKey(rsaPfx.getPath(), PWD);
		byte[] p7 = sender.signMessage(TEXT);
		// The detached form takes the text separately, and the attached form reads it from the
		// message; both must return the signer's certificate.
		assertEquals(rsaCert, recipient.verifySignature(TEXT, p7));
		assertEquals(rsaCert, recipient.verifySignatureIncludeOriginal(p7));
		try {
			recipient.verifySignature("changed".getBytes(), p7);
			fail();
		} catch (SignatureVerifyException e) {
			// On changed text, the exception message is expected to name the signer's subject.
			assertTrue(e.getMessage().contains("CN=rsa"));
		}
		// The detached path parses the certificate with the "BC" provider, which knows no SM2 key.
		sender.initCertWithKey(sm2Jks.getPath(), PWD, "key", PWD);
		p7 = sender.signMessage(TEXT);
		assertEquals(sm2Cert, recipient.verifySignatureIncludeOriginal(p7));
	}

	@Test
	public void doVerifyChecksRawSignatures() throws Exception {
		Recipient recipient = new RecipientBcImpl();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(rsaKey);
		s.update(TEXT);
		byte[] rsaSig = s.sign();
		assertTrue(recipient.doVerify(TEXT, rsaSig, rsaCert, "SHA1withRSA"));
		// A null algorithm is expected to verify as well, here for SHA1withRSA and below for
		// SM3withSM2; changed text gives false rather than an exception.
		assertTrue(recipient.doVerify(TEXT, rsaSig, rsaCert, null));
		assertFalse(recipient.doVerify("changed".getBytes(), rsaSig, rsaCert, null));
		s = Signature.getInstance("SM3withSM2");
		s.initSign(sm2Key);
		s.update(TEXT);
		assertTrue(recipient.doVerify(TEXT, s.sign(), sm2Cert, null));
	}

	@Test
	public void envelopeOpensOnlyForItsRecipients() throws Exception {
		Sender sender = new SenderBcImpl();
		sender.addRecipientCert(rsaCert);
		sender.addRecipientCert(sm2Cert);
		byte[] envelope = sender.encryptMessage(TEXT);
		// Every store format, for each of the two recipients' keys, must open the same envelope.
		for (File file : new File[] { rsaPfx, rsaJks, sm2Pfx, sm2Jks })
			assertArrayEquals(file.getName(), TEXT, recipient(file).decryptMessage(envelope));
		// A key the envelope was not made for gives null, while a recipient with no key loaded
		// throws.
		assertNull(recipient(otherPfx).decryptMessage(envelope));
		try {
			new RecipientBcImpl().decryptMessage(envelope);
			fail();
		} catch (CryptoException e) {
			// not initialised
		}
	}

	@Test
	public void decryptsTheFileFormats() throws Exception {
		RecipientBcImpl recipient = recipient(rsaJks);
		Sender sender = new SenderBcImpl();
		sender.addRecipientCert(rsaCert);
		// out is reused by each step below; each assertion reads it right after the step that
		// rewrote it.
		File envelope = tmp.newFile(), out = tmp.newFile();
		Files.write(envelope.toPath(), sender.encryptMessage(TEXT));
		recipient.decryptFile(envelope.getPath(), out.getPath());
		assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));

		byte[] key = "0123456789abcdefghijklmn".getBytes(), iv = "12345678".getBytes();
		Base64.Encoder b64 = Base64.getEncoder();
		// The key string is Base64 of Base64(key) + "|" + Base64(iv). The 24 key bytes give 32
		// characters and the 8 IV bytes give 12, so the inner string has 45 characters and the
		// outer one 60.
		String symKey = b64.encodeToString((b64.encodeToString(key) + "|" + b64.encodeToString(iv)).getBytes());
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		byte[] content = c.doFinal(TEXT);
		File file = tmp.newFile();
		// The layout read by decryptFileEx is the Base64 envelope holding symKey, a "|" separator,
		// and then the raw DESede/CBC ciphertext appended after it.
		Files.write(file.toPath(), (b64.encodeToString(sender.encryptMessage(symKey.getBytes())) + "|").getBytes());
		Files.write(file.toPath(), content, java.nio.file.StandardOpenOption.APPEND);
		recipient.decryptFileEx(file.getPath(), out.getPath());
		assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));
		// decryptFileWithHeader is given symKey directly, together with the same file, header
		// included.
		recipient.decryptFileWithHeader(symKey, file.getPath(), out.getPath());
		assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));
		// For the static form, which takes only the key string, the file is rewritten to hold the
		// bare ciphertext.
		Files.write(file.toPath(), content);
		RecipientBcImpl.decryptFileWithSymmetricKey(symKey, file.getPath(), out.getPath());
		assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void windowsStoreSignerSignsWithItsKeyOnly() throws Exception {
		// The properties name the RSA PKCS#12 file and its password, and they are set before the
		// provider is registered.
		System.setProperty("sunmscapi.pfx", rsaPfx.getPath());
		System.setProperty("sunmscapi.pfx.password", new String(PWD));
		Security.addProvider(new sun.security.mscapi.SunMSCAPI());

		SenderSunMSCAPIImpl sender = new SenderSunMSCAPIImpl(new WindowsCertStore());
		// the certificate as the JDK parses it, as the host takes it from the Windows store
		sender.initCertWithKey((X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
				.generateCertificate(new ByteArrayInputStream(rsaCert.getEncoded())));
		byte[] p7 = sender.signMessage(TEXT);
		// The signature must verify both through SVM, which takes Base64 text, and through the
		// Bouncy Castle recipient.
		assertEquals(rsaCert, SVM.verifySignature(TEXT, Base64.getEncoder().encodeToString(p7)));
		assertEquals(rsaCert, new RecipientBcImpl().verifySignature(TEXT, p7));
		try {
			// The store the signer was pointed at holds only the RSA user's key, so initialising
			// with otherCert must fail with a message naming its subject.
			sender.initCertWithKey(otherCert);
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage().contains("CN=other"));
		}
	}
}
