/*
 * For an RSA and an SM2 key, builds a CertificationRequestInfo for a subject DN, signs its DER
 * with the algorithm TestPki picks for the key and assembles the CSR with
 * PKCS10Generator.buildCSR. Bouncy Castle parses the CSR back and must report the same subject and
 * accept the signature under the subject's public key.
 */
package com.obrenor.security.pkcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.Signature;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

import com.obrenor.TestPki;

import cn.tca.TopBasicCrypto.asn1.pkcs.CertificationRequestInfo;

/** A CSR whose signature verifies with the subject key. */
public class PKCS10GeneratorTest {

	@Test
	public void csrOfRsaAndSm2Key() throws Exception {
		for (KeyPair keys : new KeyPair[] { TestPki.rsaKeyPair(), TestPki.sm2KeyPair() }) {
			String algorithm = TestPki.signatureAlgorithm(keys.getPrivate());
			CertificationRequestInfo info = PKCS10Generator.buildCertReqInfo("CN=Wang Wu,OU=UID:u789,O=Obrenor,C=CN",
					keys.getPublic());
			Signature signature = Signature.getInstance(algorithm, TestPki.BC);
			signature.initSign(keys.getPrivate());
			// The signature must cover exactly the DER of info, the bytes that isSignatureValid
			// recomputes from the parsed request.
			signature.update(info.getDEREncoded());
			byte[] csr = PKCS10Generator.buildCSR(info, signature.sign(), algorithm).getDEREncoded();

			PKCS10CertificationRequest request = new PKCS10CertificationRequest(csr);
			assertEquals("CN=Wang Wu,OU=UID:u789,O=Obrenor,C=CN", request.getSubject().toString());
			assertTrue(request.isSignatureValid(
					new JcaContentVerifierProviderBuilder().setProvider(TestPki.BC).build(keys.getPublic())));
		}
	}
}
