/*
 * Checks that SM2 public points decode from a bare X|Y pair, from an uncompressed 04|X|Y point, or
 * from either of these wrapped in a DER OCTET STRING. It also checks that SM2PublicKey reads and
 * rebuilds X.509 encodings and bare coordinates, and that both SM2KeyFactory and the SM2PublicKey
 * constructor refuse a P-256 key.
 */
package cn.seltezo.security.sm;

import static org.junit.Assert.*;

import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import cn.seltezo.security.ec.ECParameters;
import cn.seltezo.security.ec.NamedCurve;

public class SM2PublicKeyTest {

	@Test
	public void sm2PublicKeyFromEachEncodingAndOnlyOnTheSM2Curve() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
		ECPublicKey bc = (ECPublicKey) kpg.generateKeyPair().getPublic();
		ECParameterSpec sm2 = NamedCurve.getECParameterSpec("SM2");
		byte[] spki = bc.getEncoded(); // id-ecPublicKey with the SM2 curve
		// The point is the last field of the encoding: 65 bytes, made of one prefix byte, 32 bytes
		// of X and 32 bytes of Y. Dropping the prefix leaves the 64-byte X|Y.
		byte[] point = Arrays.copyOfRange(spki, spki.length - 65, spki.length);
		byte[] xy = Arrays.copyOfRange(point, 1, 65);

		// a token gives the point bare, as 04|X|Y, or inside an OCTET STRING
		for (byte[] p : new byte[][] { xy, point, new DEROctetString(point).getEncoded(),
				new DEROctetString(xy).getEncoded() }) {
			assertEquals(bc.getW(), ECParameters.decodePoint(p, sm2.getCurve()));
		}

		SM2PublicKey key = new SM2PublicKey(spki);
		// The key must hold the very parameter object that NamedCurve gives for SM2, not an equal
		// copy.
		assertSame(sm2, key.getParams());
		assertEquals(bc.getW(), new SM2PublicKey(key.getEncoded()).getW());
		assertEquals(bc.getW(), new SM2PublicKey(xy).getW());

		// The same generator is used on another curve, so only the curve differs from the key
		// above.
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		ECPublicKey p256 = (ECPublicKey) kpg.generateKeyPair().getPublic();
		try {
			SM2KeyFactory.INSTANCE.translateKey(p256);
			fail("P-256 key taken as SM2");
		} catch (InvalidKeyException expected) {
		}
		try {
			new SM2PublicKey(p256.getEncoded());
			fail("P-256 encoding taken as SM2");
		} catch (InvalidKeyException expected) {
		}
	}
}
