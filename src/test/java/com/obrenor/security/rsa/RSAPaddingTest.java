/*
 * Recovers the DigestInfo of a JDK SHA256withRSA signature by applying RSACore.rsa with the public
 * key, then RSAPadding type 1 unpadding. It checks that the result is an algorithm identifier with
 * no parameters followed by the SHA-256 digest of the text. Then one byte of the padded block is
 * changed to show unpad refusing bad padding, and three digest OIDs are mapped through AlgorithmId
 * to names MessageDigest accepts.
 */
package com.obrenor.security.rsa;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;

import org.junit.Test;

import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.util.DerInputStream;
import cn.seltezo.security.util.DerValue;
import cn.seltezo.security.x509.AlgorithmId;

public class RSAPaddingTest {

	@Test
	public void digestInfoIsRecoveredAndBadPaddingRefused() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		byte[] text = "text".getBytes("UTF-8");
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(kp.getPrivate());
		s.update(text);
		byte[] sig = s.sign();

		// The block length is the modulus in bytes, 128 for this 1024-bit key.
		RSAPadding padding = RSAPadding.getInstance(1, RSACore.getByteLength(pub.getModulus()), null);
		DerInputStream in = new DerInputStream(padding.unpad(RSACore.rsa(sig, pub)));
		DerValue[] digestInfo = in.getSequence(2);
		assertEquals(0, in.available());
		AlgorithmId algId = AlgorithmId.parse(digestInfo[0]);
		assertNull(algId.getEncodedParams());
		String name = AlgorithmId.get(algId.getOID().toString()).toString();
		assertArrayEquals(MessageDigest.getInstance(name).digest(text), digestInfo[1].getOctetString());

		// block type 2, and a padding string shorter than eight bytes, are refused
		for (int i : new int[] { 1, 5 }) {
			// Recomputed each time, so the block differs from a valid one in a single byte.
			byte[] padded = RSACore.rsa(sig, pub);
			padded[i] = (byte) (i == 1 ? 2 : 0);
			try {
				padding.unpad(padded);
				fail("bad padding accepted at " + i);
			} catch (BadPaddingException expected) {
			}
		}

		Security.addProvider(new TopSMProvider());
		// There is no assertion: the loop passes if every name resolves. The last OID needs
		// TopSMProvider, which is added just above.
		for (String oid : new String[] { "1.2.840.113549.2.5", "1.3.14.3.2.26", "1.2.156.10197.1.401" }) {
			MessageDigest.getInstance(AlgorithmId.get(oid).toString());
		}
	}
}
