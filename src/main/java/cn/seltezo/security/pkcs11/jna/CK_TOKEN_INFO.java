/*
 * Holds token information in native layout. Fixed-width byte fields carry the label, manufacturer,
 * model, serial number and time. Native longs carry the flags, session counts, PIN lengths and
 * memory sizes, and two version pairs are embedded. The full constructor converts Java chars and
 * longs through Functions, while the no-argument one keeps only the declared array widths.
 * toString renders every field on its own indented line, decoding text as UTF-8 and replacing
 * sentinel counts with their names.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

import java.io.UnsupportedEncodingException;

public class CK_TOKEN_INFO extends ObrenorStructure {
	/**
	 * The initializer lengths (32, 32, 16, 16, and 16 for utcTime) fix the structure's size. The
	 * constructor reuses them as target widths, so changing one changes both the layout and the
	 * conversion.
	 */
	public byte[] label = new byte[32];
	public byte[] manufacturerID = new byte[32];
	public byte[] model = new byte[16];
	public byte[] serialNumber = new byte[16];
	/**
	 * Counters and sizes are NativeLong so their width matches the platform's C long.
	 */
	public NativeLong flags;
	public NativeLong ulMaxSessionCount;
	public NativeLong ulSessionCount;
	public NativeLong ulMaxRwSessionCount;
	public NativeLong ulRwSessionCount;
	public NativeLong ulMaxPinLen;
	public NativeLong ulMinPinLen;
	public NativeLong ulTotalPublicMemory;
	public NativeLong ulFreePublicMemory;
	public NativeLong ulTotalPrivateMemory;
	public NativeLong ulFreePrivateMemory;
	/**
	 * Declared between the memory sizes and utcTime, which places the two version pairs at that
	 * point in the native order.
	 */
	public CK_VERSION hardwareVersion;
	public CK_VERSION firmwareVersion;
	public byte[] utcTime = new byte[16];

	public CK_TOKEN_INFO(char[] label, char[] vendor, char[] model, char[] serialNo, long flags, long sessionMax,
			long session, long rwSessionMax, long rwSession, long pinLenMax, long pinLenMin, long totalPubMem,
			long freePubMem, long totalPrivMem, long freePrivMem, CK_VERSION hwVer, CK_VERSION fwVer, char[] utcTime) {
		// this.label.length is read before the reassignment, so it is the 32 from the initializer;
		// the conversion result then replaces the array.
		this.label = Functions.jCharArrayToCKCharArray(label, this.label.length);
		this.manufacturerID = Functions.jCharArrayToCKCharArray(vendor, this.manufacturerID.length);
		this.model = Functions.jCharArrayToCKCharArray(model, this.model.length);
		this.serialNumber = Functions.jCharArrayToCKCharArray(serialNo, this.serialNumber.length);
		this.flags = Functions.jLongToCKULong(flags);
		this.ulMaxSessionCount = Functions.jLongToCKULong(sessionMax);
		this.ulSessionCount = Functions.jLongToCKULong(session);
		this.ulMaxRwSessionCount = Functions.jLongToCKULong(rwSessionMax);
		this.ulRwSessionCount = Functions.jLongToCKULong(rwSession);
		this.ulMaxPinLen = Functions.jLongToCKULong(pinLenMax);
		this.ulMinPinLen = Functions.jLongToCKULong(pinLenMin);
		this.ulTotalPublicMemory = Functions.jLongToCKULong(totalPubMem);
		this.ulFreePublicMemory = Functions.jLongToCKULong(freePubMem);
		this.ulTotalPrivateMemory = Functions.jLongToCKULong(totalPrivMem);
		this.ulFreePrivateMemory = Functions.jLongToCKULong(freePrivMem);
		this.hardwareVersion = hwVer;
		this.firmwareVersion = fwVer;
		this.utcTime = Functions.jCharArrayToCKCharArray(utcTime, this.utcTime.length);
	}

	/**
	 * Keeps the declared array widths, so the structure has the same size as one built by the full
	 * constructor.
	 */
	public CK_TOKEN_INFO() {
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Constants.INDENT).append("label: ");
		// If the charset is unsupported, the field falls back to its raw bytes as hex prefixed
		// with 0h and the stack trace is printed; the same pattern repeats for each text field.
		try {
			buffer.append(new String(label, Constants.PKCS11_CHARSET));
		} catch (UnsupportedEncodingException e) {
			buffer.append("0h" + Functions.toHexString(label));
			e.printStackTrace();
		}
		buffer.append(Constants.NEWLINE);
		buffer.append(Constants.INDENT).append("manufacturerID: ");
		try {
			buffer.append(new String(manufacturerID, Constants.PKCS11_CHARSET));
		} catch (UnsupportedEncodingException e) {
			buffer.append("0h" + Functions.toHexString(manufacturerID));
			e.printStackTrace();
		}
		buffer.append(Constants.NEWLINE);
		buffer.append(Constants.INDENT).append("model: ");
		try {
			buffer.append(new String(model, Constants.PKCS11_CHARSET));
		} catch (UnsupportedEncodingException e) {
			buffer.append("0h" + Functions.toHexString(model));
			e.printStackTrace();
		}
		buffer.append(Constants.NEWLINE);
		buffer.append(Constants.INDENT).append("serialNumber: ");
		try {
			buffer.append(new String(serialNumber, Constants.PKCS11_CHARSET));
		} catch (UnsupportedEncodingException e) {
			buffer.append("0h" + Functions.toHexString(serialNumber));
			e.printStackTrace();
		}
		buffer.append(Constants.NEWLINE);
		// Flags are turned into readable text by Functions.tokenInfoFlagsToString after conversion
		// to a Java long.
		buffer.append(Constants.INDENT).append("flags: ")
				.append(Functions.tokenInfoFlagsToString(Functions.ckUlongTojLong(flags)))
				.append(Constants.NEWLINE).append(Constants.INDENT).append("ulMaxSessionCount: ");
		// Maximum counts treat 0 as CK_EFFECTIVELY_INFINITE and a converted value of -1L as
		// CK_UNAVAILABLE_INFORMATION. For example, ulMaxSessionCount 0 prints the first name,
		// while ulSessionCount 0 prints 0 because current counts check only -1L.
		buffer.append((Functions.ckUlongTojLong(ulMaxSessionCount) == 0) ? "CK_EFFECTIVELY_INFINITE"
				: (Functions.ckUlongTojLong(ulMaxSessionCount) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
						: String.valueOf(this.ulMaxSessionCount));
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulSessionCount: ");
		buffer.append((Functions.ckUlongTojLong(ulSessionCount) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
				: String.valueOf(this.ulSessionCount));
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulMaxRwSessionCount: ");
		buffer.append((Functions.ckUlongTojLong(ulMaxRwSessionCount) == 0) ? "CK_EFFECTIVELY_INFINITE"
				: (Functions.ckUlongTojLong(ulMaxRwSessionCount) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
						: String.valueOf(this.ulMaxRwSessionCount));
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulRwSessionCount: ");
		buffer.append((Functions.ckUlongTojLong(ulRwSessionCount) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
				: String.valueOf(this.ulRwSessionCount));
		// PIN lengths are printed as stored, with no sentinel translation.
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulMaxPinLen: ").append(this.ulMaxPinLen);
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulMinPinLen: ").append(this.ulMinPinLen);
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulTotalPublicMemory: ");
		// Memory sizes are checked only against -1L, so a total of 0 prints as 0.
		buffer.append((Functions.ckUlongTojLong(ulTotalPublicMemory) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
				: String.valueOf(this.ulTotalPublicMemory));
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulFreePublicMemory: ");
		buffer.append((Functions.ckUlongTojLong(ulFreePublicMemory) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
				: String.valueOf(this.ulFreePublicMemory));
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulTotalPrivateMemory: ");
		buffer.append((Functions.ckUlongTojLong(ulTotalPrivateMemory) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
				: String.valueOf(this.ulTotalPrivateMemory));
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("ulFreePrivateMemory: ");
		buffer.append((Functions.ckUlongTojLong(ulFreePrivateMemory) == -1L) ? "CK_UNAVAILABLE_INFORMATION"
				: String.valueOf(this.ulFreePrivateMemory));
		// Versions use CK_VERSION.toString, so major 1 and minor 2 print as 1.02.
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("hardwareVersion: ")
				.append(this.hardwareVersion.toString());
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("firmwareVersion: ")
				.append(this.firmwareVersion.toString());
		buffer.append(Constants.NEWLINE).append(Constants.INDENT).append("utcTime: ");
		try {
			buffer.append(new String(utcTime, Constants.PKCS11_CHARSET));
		} catch (UnsupportedEncodingException e) {
			buffer.append("0h" + Functions.toHexString(utcTime));
			e.printStackTrace();
		}
		return buffer.toString();
	}
}
