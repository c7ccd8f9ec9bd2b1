/*
 * Checks signing and verifying with a server key store of each kind: an RSA key in a JKS store
 * with its own key password, and an SM2 key in a PKCS12 store whose key uses the store password.
 * For each, the matching test CA issues a certificate. The CVM XML, the store and the passwords go
 * to ServerTestSupport.passedCheck, and only then is an obreNorServerSignVerify created to sign,
 * verify and export the certificate. A second test expects KeyStoreService's constructor to throw
 * a RuntimeException for a wrong password or a missing file, with both store types.
 */
package com.obrenor.pki.rsa.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrenor.TestPki;
import com.obrenor.base.ServerTestSupport;
import com.obrenor.base.service.KeyStoreService;

import java.io.File;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Server key store sign / verify, behind the licence check. */
public class obreNorServerSignVerifyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signThenVerifyWithJksRsaAndPkcs12Sm2() throws Exception {
		byte[] text = "transfer 100.00".getBytes();
		KeyPair[] cas = { TestPki.rsaKeyPair(), TestPki.sm2KeyPair() };
		X509Certificate[] caCerts = { TestPki.caCert("CN=Test RSA CA", cas[0]), TestPki.caCert("CN=Test SM2 CA", cas[1]) };
		File cvmXml = ServerTestSupport.cvmXml(tmp.newFolder(), cas, caCerts);
		String[] types = { "JKS", "PKCS12" };
		for (int i = 0; i < 2; i++) {
			KeyPair kp = i == 0 ? TestPki.rsaKeyPair() : ServerTestSupport.sm2KeyPair();
			X509Certificate cert = TestPki.userCert("CN=server " + i, kp.getPublic(), caCerts[i], cas[i].getPrivate());
			File store = ServerTestSupport.keyStore(tmp.newFile(), types[i], "server", kp.getPrivate(), "storepw",
					i == 0 ? "keypw" : "storepw", cert);
			ServerTestSupport.passedCheck(cvmXml, store, types[i], "server", "storepw", "keypw", tmp.getRoot());

			obreNorServerSignVerify sv = new obreNorServerSignVerify();
			byte[] signature = sv.sign(text);
			// The store type is the assertion message. 201 is expected for the untouched text and
			// 204 for a different amount.
			assertEquals(types[i], 201, sv.verify(text, signature));
			assertEquals(types[i], 204, sv.verify("transfer 900.00".getBytes(), signature));
			// Apart from the class under test, the JDK checks that an RSA signature is a plain
			// SHA256withRSA signature over the text.
			if (i == 0) { // RSA signs with SHA-256
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(cert);
				s.update(text);
				assertTrue("an RSA signature in SHA256withRSA", s.verify(signature));
			}
			assertArrayEquals(cert.getEncoded(), sv.exportCertificate());
		}
	}

	@Test
	public void keyStoreRefusesWrongPasswordOrMissingFile() throws Exception {
		KeyPair kp = TestPki.rsaKeyPair();
		X509Certificate cert = TestPki.caCert("CN=server", kp);
		for (String type : new String[] { "JKS", "PKCS12" }) {
			File store = ServerTestSupport.keyStore(tmp.newFile(), type, "server", kp.getPrivate(), "storepw", "storepw", cert);
			// One case is an existing store with a wrong password; the other is a path with
			// .missing appended, where no file exists.
			String[][] cases = { { store.getPath(), "wrongpw" }, { store.getPath() + ".missing", "storepw" } };
			for (String[] c : cases) {
				try {
					new KeyStoreService(c[0], type, "server", c[1], "storepw");
					fail(type + " " + c[0] + " " + c[1]);
				} catch (RuntimeException expected) {
				}
			}
		}
	}
}
