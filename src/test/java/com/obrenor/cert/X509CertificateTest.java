/*
 * Checks the project's certificate and CRL wrappers against certificates built on the fly, once
 * with RSA keys and once with SM2 keys. Each pass issues a CA certificate and a user certificate
 * that carries a CRL distribution point and an account-hash extension. It then loads the user
 * certificate from DER, PEM and a certificates-only stream and checks the name, serial and
 * extension readings. Signatures are checked against the CA, and a CRL revoking the user is read
 * from a file and from PEM, then verified. Two smaller tests cover the serial number spellings and
 * the Base64 loading and validity helpers.
 */
package com.obrenor.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Security;
import java.security.SignatureException;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obrenor.TestPki;
import com.obrenor.util.CertUtils;

/** Certificate and CRL objects. */
public class X509CertificateTest {
	static final String DN = "CN=Zhang San,OU=UID:u123,O=Obrenor,C=CN,E=zs@example.com";

	@BeforeClass
	public static void registerBC() {
		// the server registers BouncyCastle as "BC" (ServerConfParser); X509CRL.verify asks for it
		Security.addProvider(new BouncyCastleProvider());
	}

	@Test
	public void certificatesAndCrlsOfRsaAndSm2() throws Exception {
		// Both key algorithms run the same assertions; sm2 only chooses which key pairs the CA and
		// the user get.
		for (boolean sm2 : new boolean[] { false, true }) {
			KeyPair caKeys = sm2 ? TestPki.sm2KeyPair() : TestPki.rsaKeyPair();
			java.security.cert.X509Certificate ca = TestPki.caCert("CN=Test CA,O=Obrenor,C=CN", caKeys);
			KeyPair userKeys = sm2 ? TestPki.sm2KeyPair() : TestPki.rsaKeyPair();
			java.security.cert.X509Certificate user = TestPki.cert(DN, userKeys.getPublic(), ca,
					caKeys.getPrivate(), new BigInteger("abcdef", 16), -1, 30,
					TestPki.crlDistributionPoint("http://127.0.0.1:8080/crl/ca.crl"),
					TestPki.extension(X509Certificate.AccountHashOID, new DERUTF8String("hash-1")));

			// The DER load is the reference object; the PEM load and the stream load must compare
			// equal to it.
			X509Certificate der = X509Certificate.getInstance(user.getEncoded());
			assertEquals(der, X509Certificate.getInstance(TestPki.pem("CERTIFICATE", user.getEncoded())));
			assertEquals(der, X509Certificate.getInstance(new ByteArrayInputStream(TestPki.certsOnly(user))));
			assertEquals(DN, der.getSubjectDNString());
			assertEquals("CN=Zhang San,OU=UID:u123,O=Obrenor,C=CN,emailAddress=zs@example.com",
					der.getICASubjectDNString());
			assertEquals("Zhang San", der.getAlias());
			assertEquals("UID:u123", der.getSubjectNames().getItem("OU"));
			assertEquals("Test CA", der.getIssuerNames().getItem("CN"));
			// Serial 0xABCDEF comes back as one lowercase hex pair per byte, separated by spaces,
			// and in the ICA form as the same digits uppercase with no spaces.
			assertEquals("ab cd ef", der.getHexSerialNumber());
			assertEquals("ABCDEF", der.getICASerialNumber());
			assertEquals("http://127.0.0.1:8080/crl/ca.crl", der.getCRLDistributionPointURL());
			assertEquals("hash-1", der.getAccountHash());
			assertTrue(der.isOnValidPeriod());

			X509Certificate caCert = X509Certificate.getInstance(ca.getEncoded());
			assertTrue(der.verify(caCert));
			// The user certificate was signed with the CA's key, so it must not verify under its
			// own public key.
			assertFalse(der.verify(der));
			com.obrenor.security.cert.X509Certificate other = com.obrenor.security.cert.X509Certificate
					.getInstance(new ByteArrayInputStream(TestPki.certsOnly(user)));
			assertEquals(DN, other.getSubjectDNString());
			assertTrue(other.verify(com.obrenor.security.cert.X509Certificate.getInstance(ca.getEncoded())));
			assertFalse(other.verify(other));
			// The CA certificate was made without either extension, so both readers are expected
			// to return null for it.
			assertNull(caCert.getCRLDistributionPointURL());
			assertNull(caCert.getAccountHash());

			// The CRL lists the user's serial; built with 7 it is expected to be within its
			// validity, while the one built with -1 below is expected to be outside it.
			java.security.cert.X509CRL crl = TestPki.crl(ca, caKeys.getPrivate(), 7, user.getSerialNumber());
			File file = File.createTempFile("test-ca", ".crl");
			file.deleteOnExit();
			Files.write(file.toPath(), crl.getEncoded());
			X509CRL fromFile = X509CRL.getInstanceFromFile(file.getPath());
			X509CRL fromPem = X509CRL.getInstance(TestPki.pem("X509 CRL", crl.getEncoded()));
			assertEquals(fromFile, fromPem);
			assertEquals("CN=Test CA,O=Obrenor,C=CN", fromPem.getIssuerDNString());
			// verify reports failure by throwing, so simply returning here is the passing case.
			fromFile.verify(caCert.getPublicKey());
			try {
				fromFile.verify(der.getPublicKey());
				fail("CRL verified with a key that did not sign it");
			} catch (SignatureException expected) {
			}
			assertTrue(fromPem.isOnValidPeriod());
			assertFalse(X509CRL.getInstance(TestPki.crl(ca, caKeys.getPrivate(), -1).getEncoded()).isOnValidPeriod());
		}
	}

	@Test
	public void serialNumberForms() {
		// Odd-length input gains a leading zero and is uppercased, so abc gives 0ABC; spaces are
		// dropped, so 0a bc gives the same; the IE form pads, lowercases and splits per byte, so
		// ABC gives 0a bc.
		assertEquals("0ABC", CertUtils.getICAValidSerialNumber("abc"));
		assertEquals("0ABC", CertUtils.getICAValidSerialNumber("0a bc"));
		assertEquals("0a bc", CertUtils.getIEValidSerialNumber("ABC"));
	}

	@Test
	public void base64CertificateAndValidity() throws Exception {
		KeyPair keys = TestPki.rsaKeyPair();
		// The certificate has no issuer certificate and is signed with its own key; the offsets
		// -10 and -1 make its validity already over.
		java.security.cert.X509Certificate expired = TestPki.cert(DN, keys.getPublic(), null, keys.getPrivate(),
				BigInteger.TEN, -10, -1);
		java.security.cert.X509Certificate cert = CertUtils.getX509CertificateFromBase64(
				TestPki.pem("CERTIFICATE", expired.getEncoded()).replaceAll("-----[^-]+-----", ""));
		assertEquals(BigInteger.TEN, cert.getSerialNumber());
		assertFalse(CertUtils.isOnValidPeriod(cert));
	}
}
