/*
 * Sets up what the licence check needs: a CA in cvm.xml, the server certificate in an encodecerts
 * folder, and the server key in a JKS store under the alias server. With that in place it runs
 * obreNorObm sign, verify, encode and decode on a payment text.
 */
package com.obrenor.obm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestPki;
import com.obrenor.base.ServerTestSupport;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** OBM sign / verify / encode / decode, behind the licence check. */
public class obreNorObmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signVerifyEncodeDecode() throws Exception {
		KeyPair ca = TestPki.rsaKeyPair(), kp = TestPki.rsaKeyPair();
		X509Certificate caCert = TestPki.caCert("CN=Test RSA CA", ca);
		X509Certificate cert = TestPki.userCert("CN=server", kp.getPublic(), caCert, ca.getPrivate());
		File encodecerts = tmp.newFolder("encodecerts");
		ServerTestSupport.writeBytes(new File(encodecerts, "server.cer"), cert.getEncoded());
		File jks = ServerTestSupport.keyStore(tmp.newFile("server.jks"), "JKS", "server", kp.getPrivate(), "storepw",
				"keypw", cert);
		ServerTestSupport.passedCheck(
				ServerTestSupport.cvmXml(tmp.newFolder(), new KeyPair[] { ca }, new X509Certificate[] { caCert }), jks, "jks", "server", "storepw", "keypw", encodecerts);

		obreNorObm obm = new obreNorObm();
		String text = "付款 100.00 元";
		String signature = obm.sign(text);
		// Neither the signature nor the encoded text may contain a "+" character.
		assertFalse(signature.contains("+"));
		assertTrue(obm.verify(text, signature));
		// Changing only the amount must make verification fail.
		assertFalse(obm.verify("付款 900.00 元", signature));
		String encoded = obm.encode(text);
		assertFalse(encoded.contains("+"));
		assertEquals(text, obm.decode(encoded));
	}
}
