package cn.seltezo.security.pkcs11;

import java.math.BigInteger;

/**
 * Byte helpers for numbers passed to and from the token.
 */
public class P11Util {

	/**
	 * The big-endian bytes of a non-negative number without the sign byte BigInteger adds.
	 */
	public static byte[] getMagnitude(BigInteger value) {
		// 255 gives {0x00, 0xFF} from toByteArray and {0xFF} here. Zero gives {0x00}.
		return trimZeroes(value.toByteArray());
	}

	/**
	 * Drops leading zero bytes; a value of all zeroes keeps one byte.
	 */
	static byte[] trimZeroes(byte[] value) {
		int i = 0;
		while (i < value.length - 1 && value[i] == 0) {
			i++;
		}
		// When nothing is trimmed the same array is returned, not a copy. An empty array also
		// comes back as it is.
		if (i == 0) {
			return value;
		}
		byte[] trimmed = new byte[value.length - i];
		System.arraycopy(value, i, trimmed, 0, trimmed.length);
		return trimmed;
	}
}
