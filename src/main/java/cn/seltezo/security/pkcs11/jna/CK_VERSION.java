/*
 * Two-byte version pair with an explicit field order; toString prints both bytes unsigned and pads
 * minor to two digits, e.g. 2 and 5 give 2.05.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class CK_VERSION extends Structure {
	public Byte major;
	public Byte minor;

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "major", "minor" });
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(major & 0xFF).append('.');
		int m = minor & 0xFF;
		if (m < 10)
			buffer.append('0');
		buffer.append(m);
		return buffer.toString();
	}
}
