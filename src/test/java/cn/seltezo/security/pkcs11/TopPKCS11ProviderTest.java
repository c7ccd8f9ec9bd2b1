/*
 * Exercises SM2 encryption through TopPKCS11Provider on the device configured as "SM2Token", using
 * keys from SM2TokenFiles imported through the provider's KeyFactory. The first test checks the
 * ciphertext format against Bouncy Castle's SM2Engine and recovery after a rejected input. The
 * second checks output arrays, offsets and a long input, and the third checks many imports,
 * re-initialisation and ciphers used side by side.
 */
package cn.seltezo.security.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.seltezo.security.pkcs11.util.P11ConfigUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

/**
 * SM2 cipher and key import through TopPKCS11Provider, on the SM2 USB key stand-in that
 * the sample device configuration names.
 */
public class TopPKCS11ProviderTest {

	@Test
	public void sm2CipherWithImportedKeys() throws Exception {
		// Writes the key and certificate files before the provider is built from the device
		// configuration.
		SM2TokenFiles.write();
		assertTrue(P11ConfigUtils.devices().contains("SM2Token"));
		TopPKCS11Provider provider = new TopPKCS11Provider(P11ConfigUtils.getDeviceConfigFile("SM2Token"));
		KeyFactory keyFactory = KeyFactory.getInstance("SM2", provider);
		byte[] text = "SM2 on the token".getBytes("UTF-8");

		// The public key is imported from the certificate's X.509 encoding.
		PublicKey publicKey = keyFactory.generatePublic(
				new X509EncodedKeySpec(SM2TokenFiles.certificate.getPublicKey().getEncoded()));
		Cipher cipher = Cipher.getInstance("SM2", provider);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encrypted = cipher.doFinal(text);

		// the DER form SEQUENCE { x, y, hash, ciphertext } is standard SM2 (C1 C3 C2)
		ASN1Sequence der = ASN1Sequence.getInstance(encrypted);
		// Decrypting with Bouncy Castle and the original private key checks the format
		// independently of the provider.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, ECUtil.generatePrivateKeyParameter(SM2TokenFiles.keyPair.getPrivate()));
		// Rebuilds C1 C3 C2 as 0x04, then x and y each left-padded to 32 bytes, then the 32-byte
		// SM3 hash and the ciphertext; for the 16-byte text that is 1 + 64 + 32 + 16 = 113 bytes.
		byte[] c1c3c2 = Arrays.concatenate(new byte[] { 4 },
				BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(0)).getValue()),
				BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(1)).getValue()));
		c1c3c2 = Arrays.concatenate(c1c3c2, ASN1OctetString.getInstance(der.getObjectAt(2)).getOctets(),
				ASN1OctetString.getInstance(der.getObjectAt(3)).getOctets());
		assertArrayEquals(text, engine.processBlock(c1c3c2, 0, c1c3c2.length));

		// The private key is imported from PKCS#8, so the provider itself decrypts the same
		// ciphertext.
		PrivateKey privateKey = keyFactory.generatePrivate(
				new PKCS8EncodedKeySpec(SM2TokenFiles.keyPair.getPrivate().getEncoded()));
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		assertArrayEquals(text, cipher.doFinal(encrypted));

		try {
			// Only the no-padding transformation is offered.
			Cipher.getInstance("SM2/ECB/PKCS5Padding", provider);
			fail("only NoPadding");
		} catch (NoSuchPaddingException expected) {
		}
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		try {
			// Dropping the last byte breaks the DER structure, which doFinal must reject.
			cipher.doFinal(Arrays.copyOf(encrypted, encrypted.length - 1));
			fail("truncated DER");
		} catch (IllegalBlockSizeException expected) {
		}
		// the refusal ended the token's operation: this cipher and a new one decrypt again
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		assertArrayEquals(text, cipher.doFinal(encrypted));
		cipher = Cipher.getInstance("SM2", provider);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		assertArrayEquals(text, cipher.doFinal(encrypted));
	}

	@Test
	public void sm2CipherOutputArrays() throws Exception {
		TopPKCS11Provider provider = provider();
		KeyFactory keyFactory = KeyFactory.getInstance("SM2", provider);
		PublicKey publicKey = keyFactory.generatePublic(
				new X509EncodedKeySpec(SM2TokenFiles.certificate.getPublicKey().getEncoded()));
		PrivateKey privateKey = keyFactory.generatePrivate(
				new PKCS8EncodedKeySpec(SM2TokenFiles.keyPair.getPrivate().getEncoded()));
		byte[] text = "SM2 on the token".getBytes("UTF-8");
		Cipher encrypt = Cipher.getInstance("SM2", provider);
		Cipher decrypt = Cipher.getInstance("SM2", provider);
		encrypt.init(Cipher.ENCRYPT_MODE, publicKey);
		decrypt.init(Cipher.DECRYPT_MODE, privateKey);

		// an array sized by getOutputSize, written at an offset, after an update into an array
		byte[] out = new byte[3 + encrypt.getOutputSize(text.length)];
		// An update into an array outputs nothing, because the cipher holds all input until
		// doFinal.
		assertEquals(0, encrypt.update(text, 0, 4, out, 3));
		// doFinal writes the whole ciphertext at offset 3 and returns its length, which decrypt
		// reads back from the same offset; the array was sized with getOutputSize, so that value
		// must cover it.
		int n = encrypt.doFinal(text, 4, text.length - 4, out, 3);
		assertArrayEquals(text, decrypt.doFinal(out, 3, n));

		// a ciphertext longer than 4096 bytes
		byte[] longText = new byte[5000];
		encrypt.init(Cipher.ENCRYPT_MODE, publicKey);
		decrypt.init(Cipher.DECRYPT_MODE, privateKey);
		// Five thousand zero bytes, encrypted and decrypted in one call each.
		assertArrayEquals(longText, decrypt.doFinal(encrypt.doFinal(longText)));
	}

	@Test
	public void sm2CiphersAndSessionsReused() throws Exception {
		TopPKCS11Provider provider = provider();
		KeyFactory keyFactory = KeyFactory.getInstance("SM2", provider);
		X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(SM2TokenFiles.certificate.getPublicKey().getEncoded());
		// more imports than the token has sessions
		for (int i = 0; i < 100; i++) {
			// The imported keys are discarded; the test passes only if the imports and ciphers
			// after this loop still work.
			keyFactory.generatePublic(publicSpec);
		}
		PublicKey publicKey = keyFactory.generatePublic(publicSpec);
		PrivateKey privateKey = keyFactory.generatePrivate(
				new PKCS8EncodedKeySpec(SM2TokenFiles.keyPair.getPrivate().getEncoded()));
		byte[] text = "SM2 on the token".getBytes("UTF-8");
		Cipher decrypt = Cipher.getInstance("SM2", provider);

		// init again after update, before doFinal
		Cipher first = Cipher.getInstance("SM2", provider);
		first.init(Cipher.ENCRYPT_MODE, publicKey);
		first.update(text);
		// Initialising again drops the buffered update, so the ciphertext covers the text once and
		// decrypts to exactly the text.
		first.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encrypted = first.doFinal(text);
		decrypt.init(Cipher.DECRYPT_MODE, privateKey);
		decrypt.update(encrypted);
		decrypt.init(Cipher.DECRYPT_MODE, privateKey);
		assertArrayEquals(text, decrypt.doFinal(encrypted));

		// a new cipher after doFinal works beside the first one
		Cipher second = Cipher.getInstance("SM2", provider);
		first.init(Cipher.ENCRYPT_MODE, publicKey);
		// Both encrypting ciphers are initialised before either finishes, so each must keep its
		// own state.
		second.init(Cipher.ENCRYPT_MODE, publicKey);
		decrypt.init(Cipher.DECRYPT_MODE, privateKey);
		assertArrayEquals(text, decrypt.doFinal(first.doFinal(text)));
		decrypt.init(Cipher.DECRYPT_MODE, privateKey);
		assertArrayEquals(text, decrypt.doFinal(second.doFinal(text)));

		// each getInstance gives its own cipher
		P11SM2Cipher one = P11SM2Cipher.getInstance("SM2", provider);
		P11SM2Cipher two = P11SM2Cipher.getInstance("SM2", provider);
		one.init(Cipher.ENCRYPT_MODE, publicKey);
		two.init(Cipher.DECRYPT_MODE, privateKey);
		// One instance encrypts while the other decrypts, so the two must not share a mode or key.
		assertArrayEquals(text, two.doFinal(one.doFinal(text)));
	}

	private static TopPKCS11Provider provider() throws Exception {
		SM2TokenFiles.write();
		// write() does nothing after the first call, so each test gets the same keys and a fresh
		// provider.
		return new TopPKCS11Provider(P11ConfigUtils.getDeviceConfigFile("SM2Token"));
	}
}
