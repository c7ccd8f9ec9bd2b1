/*
 * Checks CertificateUtil on self-signed test certificates. Given Base64 DER, getPublicKey yields
 * an RSAPublicKey with the same modulus for an RSA certificate and an SM2PublicKey for an SM2 one.
 * matchSubject with UID_REGEX returns the UID or throws NoMatchingException.
 */
package com.obrenor.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;

import com.obrenor.TestPki;
import com.obrenor.util.NoMatchingException;

import cn.seltezo.security.sm.SM2PublicKey;

public class CertificateUtilTest {
	/**
	 * Matches the run of non-comma characters after OU=UID:, allowing one optional space around =
	 * and :. The lookahead can match empty, so the value ends where [^,]+ stops; for CN=Zhang
	 * San,OU=UID:u123,O=Obrenor,C=CN it yields u123.
	 */
	static final String UID_REGEX = "(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},{0,1})";

	/** The public key of an RSA and of an SM2 certificate. */
	@Test
	public void publicKeyOfRsaAndSm2Certificate() throws Exception {
		KeyPair rsa = TestPki.rsaKeyPair();
		KeyPair sm2 = TestPki.sm2KeyPair();
		X509Certificate rsaCert = TestPki.caCert("CN=RSA CA", rsa);
		X509Certificate sm2Cert = TestPki.caCert("CN=SM2 CA", sm2);

		RSAPublicKey rsaKey = (RSAPublicKey) CertificateUtil.getPublicKey(
				Base64.getEncoder().encodeToString(rsaCert.getEncoded()));
		assertEquals(((RSAPublicKey) rsa.getPublic()).getModulus(), rsaKey.getModulus());
		assertTrue(CertificateUtil.getPublicKey(
				Base64.getEncoder().encodeToString(sm2Cert.getEncoded())) instanceof SM2PublicKey);
	}

	/** The user ID is the OU=UID: value of the subject; none there is an error. */
	@Test
	public void matchSubjectFindsUidOrThrows() throws Exception {
		KeyPair keys = TestPki.rsaKeyPair();
		X509Certificate cert = TestPki.caCert("CN=Zhang San,OU=UID:u123,O=Obrenor,C=CN", keys);
		assertEquals("u123", CertificateUtil.matchSubject(cert, UID_REGEX, 0));
		try {
			CertificateUtil.matchSubject(TestPki.caCert("CN=Zhang San,OU=Staff", keys), UID_REGEX, 0);
			fail("no UID matched");
		} catch (NoMatchingException expected) {
		}
	}
}
