package cn.seltezo.security.pkcs11.jna;

import cn.seltezo.security.pkcs11.P11Util;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * An attribute of a template: its type, and its value in native memory with the value length.
 */
public class CK_ATTRIBUTE extends ObrenorStructure {
	/**
	 * The field order is the native layout: type, then pValue, then ulValueLen.
	 */
	public NativeLong type;
	public Pointer pValue;
	public NativeLong ulValueLen;

	public CK_ATTRIBUTE() {
	}

	/**
	 * No value: used to ask the token for the attribute.
	 */
	public CK_ATTRIBUTE(long type) {
		this.type = Functions.jLongToCKULong(type);
		// A null pValue with length 0 lets C_GetAttributeValue report only the length.
		this.ulValueLen = new NativeLong(0);
	}

	/**
	 * A CK_ULONG value, such as an object class or a key type.
	 */
	public CK_ATTRIBUTE(long type, long value) {
		// NativeLong.SIZE is the platform's CK_ULONG size, 4 bytes on Windows and 8 on 64-bit
		// Linux.
		this(type, new Memory(NativeLong.SIZE), NativeLong.SIZE);
		this.pValue.setNativeLong(0, new NativeLong(value));
	}

	public CK_ATTRIBUTE(long type, byte[] value) {
		// JNA cannot allocate 0 bytes, so an empty value gets 1 byte with a length of 0.
		this(type, new Memory(Math.max(value.length, 1)), value.length);
		this.pValue.write(0, value, 0, value.length);
	}

	/**
	 * The magnitude bytes of the number, big-endian.
	 */
	public CK_ATTRIBUTE(long type, BigInteger value) {
		this(type, P11Util.getMagnitude(value));
	}

	public CK_ATTRIBUTE(long type, String value) {
		this(type, bytes(value));
	}

	/**
	 * A CK_BBOOL value.
	 */
	public CK_ATTRIBUTE(long type, boolean value) {
		// CK_BBOOL is one byte.
		this(type, new byte[] { Functions.jBooleanToCKBBool(value) });
	}

	private CK_ATTRIBUTE(long type, Memory value, int length) {
		this.type = Functions.jLongToCKULong(type);
		this.pValue = value;
		this.ulValueLen = new NativeLong(length);
	}

	private static byte[] bytes(String value) {
		try {
			return value.getBytes(Constants.PKCS11_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The value bytes, or null when the attribute has no value.
	 */
	public byte[] getByteArray() {
		// A negative length is CK_UNAVAILABLE_INFORMATION, which has all bits set and reads as a
		// signed -1.
		if (pValue == null || ulValueLen == null || ulValueLen.longValue() < 0) {
			return null;
		}
		return pValue.getByteArray(0, (int) ulValueLen.longValue());
	}

	/**
	 * The value read as an unsigned big-endian number, or null when there is no value.
	 */
	public BigInteger getBigInteger() {
		byte[] value = getByteArray();
		// Signum 1 keeps a set high bit from making the number negative: {0xFF} is 255. An empty
		// value gives 0.
		return value == null ? null : new BigInteger(1, value);
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		// Reads the value from native memory each time it is called.
		buffer.append(Constants.INDENT).append("type: ").append(type).append(Constants.NEWLINE)
				.append(Constants.INDENT).append("pValue: ").append(Functions.toHexString(getByteArray()))
				.append(Constants.NEWLINE).append(Constants.INDENT).append("ulValueLen: ").append(ulValueLen);
		return buffer.toString();
	}
}
