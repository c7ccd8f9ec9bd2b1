package com.obrenor.security.rsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * PKCS#1 v1.5 padding of block type 1 (signatures).
 */
public final class RSAPadding {

	private static final int PAD_BLOCKTYPE_1 = 1;

	private final int paddedSize;

	private RSAPadding(int paddedSize) {
		this.paddedSize = paddedSize;
	}

	/**
	 * @param type only PAD_BLOCKTYPE_1 is supported
	 * @param paddedSize size of the padded block (the modulus length in bytes)
	 * @param random not used by block type 1
	 */
	public static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (type != PAD_BLOCKTYPE_1) {
			throw new InvalidAlgorithmParameterException("Unsupported padding type " + type);
		}
		// 11 bytes hold 00 01, eight FF and 00, leaving no room for data.
		if (paddedSize < 11) {
			throw new InvalidKeyException("Padded size must be at least 11");
		}
		return new RSAPadding(paddedSize);
	}

	/**
	 * Removes 00 01 FF..FF 00 (at least eight FF bytes) and returns the data after it.
	 */
	public byte[] unpad(byte[] padded) throws BadPaddingException {
		if (padded.length != paddedSize || padded[0] != 0 || padded[1] != PAD_BLOCKTYPE_1) {
			throw new BadPaddingException("Decryption error");
		}
		int i = 2;
		while (i < padded.length && padded[i] == (byte) 0xFF) {
			i++;
		}
		// i < 10 means fewer than eight FF bytes between index 2 and the zero separator.
		if (i == padded.length || padded[i] != 0 || i < 10) {
			throw new BadPaddingException("Decryption error");
		}
		// With paddedSize 11 and the minimum padding, the result is empty.
		byte[] data = new byte[padded.length - i - 1];
		System.arraycopy(padded, i + 1, data, 0, data.length);
		return data;
	}
}
