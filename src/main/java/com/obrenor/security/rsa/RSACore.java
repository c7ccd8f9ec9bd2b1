package com.obrenor.security.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;

/**
 * The raw RSA operation.
 */
public final class RSACore {

	private RSACore() {
	}

	/**
	 * Length in bytes of the modulus.
	 */
	public static int getByteLength(BigInteger modulus) {
		// Rounds up to whole bytes: 1024 bits give 128, 1025 bits give 129.
		return (modulus.bitLength() + 7) >> 3;
	}

	/**
	 * Raw public-key operation msg^e mod n; the result has the byte length of the modulus.
	 */
	public static byte[] rsa(byte[] msg, RSAPublicKey key) throws BadPaddingException {
		BigInteger n = key.getModulus();
		BigInteger m = new BigInteger(1, msg);
		// A message must be numerically below the modulus.
		if (m.compareTo(n) >= 0) {
			throw new BadPaddingException("Message is larger than modulus");
		}
		byte[] c = m.modPow(key.getPublicExponent(), n).toByteArray();
		int len = getByteLength(n);
		byte[] result = new byte[len];
		if (c.length > len) {
			// drop the sign byte
			System.arraycopy(c, c.length - len, result, 0, len);
		} else {
			// Short results are left-padded with zeros to the modulus length.
			System.arraycopy(c, 0, result, len - c.length, c.length);
		}
		return result;
	}
}
