package cn.seltezo.security.pkcs11.jna;

import cn.seltezo.security.pkcs11.util.CK_RVDict;

import java.util.MissingResourceException;

/**
 * A PKCS#11 call that returned a code other than CKR_OK. The message is the bare name of the
 * code, for example "CKR_PIN_INCORRECT"; a code without a name gives its hex form.
 */
public class PKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private final long errorCode;

	public PKCS11Exception(long errorCode) {
		super(name(errorCode));
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}

	private static String name(long errorCode) {
		try {
			// An unknown code throws MissingResourceException, which the catch below handles.
			return CK_RVDict.getMessage(errorCode);
		} catch (MissingResourceException e) {
			// Uppercased hex, so 416 gives "0x1A0". A negative code prints all sixteen digits.
			return "0x" + Long.toHexString(errorCode).toUpperCase();
		}
	}
}
