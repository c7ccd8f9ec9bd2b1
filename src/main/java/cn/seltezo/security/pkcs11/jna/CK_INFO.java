/*
 * Native module-information record; toString prints one indented line per field, decoding the two
 * fixed-width byte fields through text and appending the versions and flags through their own
 * toString.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

import java.io.UnsupportedEncodingException;

/**
 * General information about the module; the text fields are fixed-width and blank-padded.
 */
public class CK_INFO extends ObrenorStructure {
	public CK_VERSION cryptokiVersion;
	public byte[] manufacturerID = new byte[32];
	public NativeLong flags;
	public byte[] libraryDescription = new byte[32];
	public CK_VERSION libraryVersion;

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(Constants.INDENT).append("cryptokiVersion: ").append(cryptokiVersion).append(Constants.NEWLINE);
		buffer.append(Constants.INDENT).append("manufacturerID: ").append(text(manufacturerID))
				.append(Constants.NEWLINE);
		buffer.append(Constants.INDENT).append("flags: ").append(flags).append(Constants.NEWLINE);
		buffer.append(Constants.INDENT).append("libraryDescription: ").append(text(libraryDescription))
				.append(Constants.NEWLINE);
		// Unlike the lines above, no newline ends the last field.
		buffer.append(Constants.INDENT).append("libraryVersion: ").append(libraryVersion);
		return buffer.toString();
	}

	private static String text(byte[] field) {
		try {
			// The bytes are decoded whole, so pad blanks stay in the output; only an unsupported
			// charset gives the hex form prefixed "0h" instead.
			return new String(field, Constants.PKCS11_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return "0h" + Functions.toHexString(field);
		}
	}
}
