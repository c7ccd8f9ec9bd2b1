/*
 * Signs text with TestPki.signedData for RSA and SM2 keys, attached and detached.
 * SVM.verifySignature must accept the PKCS #7 as Base64 or hex, return the signer's certificate
 * and throw SignatureVerifyException for changed text. The same bytes go through
 * security.pkcs.PKCS7, whose verify returns the certificate, or null instead of throwing.
 * SVM.fetchEncryptedDigest is compared with the signature value Bouncy Castle reads from the first
 * signer. The last test runs PKCS7 over SHA1withRSA and SHA256withRSA, with and without signed
 * attributes, attached and detached: eight cases.
 */
package com.obrenor.svm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import com.obrenor.TestPki;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.security.pkcs.PKCS7;

/** PKCS#7 signatures through SVM and security.pkcs.PKCS7. */
public class SVMTest {
	static final String DN = "CN=Li Si,OU=UID:u456,O=Obrenor,C=CN";

	/** The program's own samples: RSA detached, and SM2 attached with s written as an unsigned number. */
	@Test
	public void mainSamplesVerify() throws Exception {
		// Passes as long as main throws nothing; no result is asserted.
		SVM.main(new String[0]);
	}

	@Test
	public void verifyAttachedAndDetachedRsaAndSm2() throws Exception {
		// UTF-8 text with non-ASCII characters; the changed text differs only in the amount.
		byte[] text = "转账 100 元 to account 42".getBytes("UTF-8");
		byte[] changed = "转账 900 元 to account 42".getBytes("UTF-8");
		for (boolean sm2 : new boolean[] { false, true }) {
			KeyPair caKeys = sm2 ? TestPki.sm2KeyPair() : TestPki.rsaKeyPair();
			KeyPair keys = sm2 ? TestPki.sm2KeyPair() : TestPki.rsaKeyPair();
			X509Certificate ca = TestPki.caCert("CN=Test CA,O=Obrenor,C=CN", caKeys);
			X509Certificate cert = TestPki.userCert(DN, keys.getPublic(), ca, caKeys.getPrivate());
			for (boolean attached : new boolean[] { true, false }) {
				byte[] p7 = TestPki.signedData(text, attached, keys.getPrivate(), cert);
				String b64 = Base64.getEncoder().encodeToString(p7);
				assertEquals(cert.getSerialNumber(), SVM.verifySignature(text, b64).getSerialNumber());
				// The same PKCS #7 bytes, written as lower-case hex, must verify too.
				assertEquals(cert.getSerialNumber(), SVM.verifySignature(text, Hex.toHexString(p7)).getSerialNumber());
				try {
					SVM.verifySignature(changed, b64);
					fail("changed text verified");
				} catch (SignatureVerifyException expected) {
				}

				PKCS7 pkcs7 = new PKCS7(p7);
				assertEquals(!attached, pkcs7.isDetached());
				// An attached signature verifies with null, using the embedded content; a detached
				// one needs the text.
				assertEquals(cert.getSerialNumber(), pkcs7.verify(attached ? null : text).getSerialNumber());
				if (!attached) {
					assertNull(pkcs7.verify(changed));
				}
			}
			// These calls take the text as a String. It is ASCII, so its bytes do not depend on
			// the charset.
			String ascii = "pay 100 to account 42";
			byte[] p7 = TestPki.signedData(ascii.getBytes(), false, keys.getPrivate(), cert);
			byte[] signature = new CMSSignedData(p7).getSignerInfos().getSigners().iterator().next().getSignature();
			assertArrayEquals(signature, SVM.fetchEncryptedDigest(ascii, Base64.getEncoder().encodeToString(p7)));
			assertTrue(SVM.verifySignature(ascii, Base64.getEncoder().encodeToString(p7)) != null);
		}
	}

	/** security.pkcs.PKCS7: signed attributes, SHA-256, and the caller's data against the embedded content. */
	@Test
	public void pkcs7VerifiesSignedAttributesSha256AndCallerData() throws Exception {
		byte[] text = "pay 100 to account 42".getBytes(), changed = "pay 900 to account 42".getBytes();
		KeyPair caKeys = TestPki.rsaKeyPair(), keys = TestPki.rsaKeyPair();
		X509Certificate ca = TestPki.caCert("CN=Test CA,O=Obrenor,C=CN", caKeys);
		X509Certificate cert = TestPki.userCert(DN, keys.getPublic(), ca, caKeys.getPrivate());
		for (String alg : new String[] { "SHA1withRSA", "SHA256withRSA" }) {
			for (boolean signedAttributes : new boolean[] { true, false }) {
				for (boolean attached : new boolean[] { true, false }) {
					String name = alg + (signedAttributes ? " with signed attributes" : "") + (attached ? " attached" : " detached");
					PKCS7 pkcs7 = new PKCS7(TestPki.signedData(text, attached, keys.getPrivate(), cert, alg, signedAttributes));
					assertNotNull(name, pkcs7.verify(text));
					assertEquals(name, cert.getSerialNumber(), pkcs7.verify(text).getSerialNumber());
					// Changed text gives null even when the content is attached, so the caller's
					// data is compared with the embedded content.
					assertNull(name, pkcs7.verify(changed));
				}
			}
		}
	}
}
