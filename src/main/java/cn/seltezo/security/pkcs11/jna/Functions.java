/*
 * Static helpers that move values between Java and native PKCS#11 forms: NativeLong to and from
 * long, chars to byte text, booleans to one-byte flags, attribute templates into one contiguous
 * structure array, and bytes to hex. Three flag tables, each a pair of parallel arrays, feed one
 * shared routine that turns a flag word into readable names. The class keeps no state beyond its
 * constant tables.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

/**
 * Conversions between Java values and the native PKCS#11 types, and flag names for printing.
 */
public class Functions {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The value is read signed, so an all-ones CK_ULONG gives -1.
	 */
	public static long ckUlongTojLong(NativeLong value) {
		return value.longValue();
	}

	public static NativeLong jLongToCKULong(long value) {
		return new NativeLong(value);
	}

	/**
	 * One byte per char, for PINs and other ASCII text.
	 */
	public static byte[] jCharArrayToCKCharArray(char[] chars) {
		// Each char keeps only its low eight bits, so 'A' gives 0x41 and U+20AC gives 0xAC; a null
		// array throws NullPointerException.
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	/**
	 * A fixed-width text field: cut to the width, or padded with blanks as PKCS#11 pads them.
	 */
	public static byte[] jCharArrayToCKCharArray(char[] chars, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Example with length 4: "ab" gives a, b, blank, blank; "abcdef" gives abcd; a null
			// array gives four blanks.
			bytes[i] = (chars != null && i < chars.length) ? (byte) chars[i] : (byte) ' ';
		}
		return bytes;
	}

	public static byte jBooleanToCKBBool(boolean value) {
		return value ? (byte) 1 : (byte) 0;
	}

	public static long[] ckULongArrayToJLongArray(NativeLong[] values) {
		return ckULongArrayToJLongArray(values, values.length);
	}

	/**
	 * Only the first count entries are converted.
	 */
	public static long[] ckULongArrayToJLongArray(NativeLong[] values, int count) {
		// count must lie between 0 and values.length: a larger count throws
		// ArrayIndexOutOfBoundsException, and a negative one throws NegativeArraySizeException.
		long[] longs = new long[count];
		for (int i = 0; i < count; i++) {
			longs[i] = ckUlongTojLong(values[i]);
		}
		return longs;
	}

	/**
	 * Copies the template into one contiguous block of structures, as JNA passes an array; the
	 * value buffers are shared with the given attributes.
	 */
	public static CK_ATTRIBUTE[] jAttributeArrayToCKAttributeArray(CK_ATTRIBUTE[] attributes) {
		// Null and empty input both give an empty array rather than null.
		if (attributes == null || attributes.length == 0) {
			return new CK_ATTRIBUTE[0];
		}
		// toArray allocates a single native block holding every entry, which an array of
		// separately created structures would not give.
		CK_ATTRIBUTE[] ckAttributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(attributes.length);
		for (int i = 0; i < attributes.length; i++) {
			// Only these three fields are copied; pValue still points at the caller's buffer, so
			// that buffer must stay valid while the copy is in use.
			ckAttributes[i].type = attributes[i].type;
			ckAttributes[i].pValue = attributes[i].pValue;
			ckAttributes[i].ulValueLen = attributes[i].ulValueLen;
		}
		return ckAttributes;
	}

	public static String toHexString(byte[] value) {
		if (value == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(2 * value.length);
		for (byte b : value) {
			// The shift sign-extends a negative byte, so both nibbles are masked: (byte) 0xAF
			// gives "AF", and {0x0A, (byte) 0xFF} gives "0AFF".
			buffer.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
		}
		return buffer.toString();
	}

	/**
	 * Parallel to TOKEN_FLAG_NAMES: the value and the name at the same index belong together, so
	 * both arrays must keep equal length (18) and the same order.
	 */
	private static final long[] TOKEN_FLAGS = { 0x1L, 0x2L, 0x4L, 0x8L, 0x20L, 0x40L, 0x100L, 0x200L, 0x400L,
			0x800L, 0x10000L, 0x20000L, 0x40000L, 0x80000L, 0x100000L, 0x200000L, 0x400000L, 0x800000L };
	private static final String[] TOKEN_FLAG_NAMES = { "CKF_RNG", "CKF_WRITE_PROTECTED", "CKF_LOGIN_REQUIRED",
			"CKF_USER_PIN_INITIALIZED", "CKF_RESTORE_KEY_NOT_NEEDED", "CKF_CLOCK_ON_TOKEN",
			"CKF_PROTECTED_AUTHENTICATION_PATH", "CKF_DUAL_CRYPTO_OPERATIONS", "CKF_TOKEN_INITIALIZED",
			"CKF_SECONDARY_AUTHENTICATION", "CKF_USER_PIN_COUNT_LOW", "CKF_USER_PIN_FINAL_TRY",
			"CKF_USER_PIN_LOCKED", "CKF_USER_PIN_TO_BE_CHANGED", "CKF_SO_PIN_COUNT_LOW", "CKF_SO_PIN_FINAL_TRY",
			"CKF_SO_PIN_LOCKED", "CKF_SO_PIN_TO_BE_CHANGED" };

	/**
	 * The L suffix keeps 0x80000000L a positive long; as an int literal it would be negative,
	 * sign-extend, and match every high bit of the flag word.
	 */
	private static final long[] MECHANISM_FLAGS = { 0x1L, 0x100L, 0x200L, 0x400L, 0x800L, 0x1000L, 0x2000L,
			0x4000L, 0x8000L, 0x10000L, 0x20000L, 0x40000L, 0x80000L, 0x100000L, 0x200000L, 0x400000L,
			0x800000L, 0x1000000L, 0x2000000L, 0x80000000L };
	private static final String[] MECHANISM_FLAG_NAMES = { "CKF_HW", "CKF_ENCRYPT", "CKF_DECRYPT", "CKF_DIGEST",
			"CKF_SIGN", "CKF_SIGN_RECOVER", "CKF_VERIFY", "CKF_VERIFY_RECOVER", "CKF_GENERATE",
			"CKF_GENERATE_KEY_PAIR", "CKF_WRAP", "CKF_UNWRAP", "CKF_DERIVE", "CKF_EC_F_P", "CKF_EC_F_2M",
			"CKF_EC_ECPARAMETERS", "CKF_EC_NAMEDCURVE", "CKF_EC_UNCOMPRESS", "CKF_EC_COMPRESS", "CKF_EXTENSION" };

	private static final long[] INITIALIZE_ARGS_FLAGS = { 0x1L, 0x2L };
	private static final String[] INITIALIZE_ARGS_FLAG_NAMES = { "CKF_LIBRARY_CANT_CREATE_OS_THREADS",
			"CKF_OS_LOCKING_OK" };

	public static String tokenInfoFlagsToString(long flags) {
		return flagsToString(flags, TOKEN_FLAGS, TOKEN_FLAG_NAMES);
	}

	public static String mechanismInfoFlagsToString(long flags) {
		return flagsToString(flags, MECHANISM_FLAGS, MECHANISM_FLAG_NAMES);
	}

	public static String initializeArgsFlagsToString(long flags) {
		return flagsToString(flags, INITIALIZE_ARGS_FLAGS, INITIALIZE_ARGS_FLAG_NAMES);
	}

	/**
	 * The names of the set flags joined by " | ".
	 */
	private static String flagsToString(long flags, long[] values, String[] names) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Bits missing from the table are dropped, a zero word gives an empty string, and
			// names come out in table order; with the token table, 0x3 gives "CKF_RNG |
			// CKF_WRITE_PROTECTED".
			if ((flags & values[i]) != 0L) {
				if (buffer.length() > 0) {
					buffer.append(" | ");
				}
				buffer.append(names[i]);
			}
		}
		return buffer.toString();
	}
}
