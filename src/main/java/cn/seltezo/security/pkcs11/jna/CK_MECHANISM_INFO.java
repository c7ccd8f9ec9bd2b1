/*
 * Native mechanism-info record: minimum and maximum key size, and flags.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

public class CK_MECHANISM_INFO extends ObrenorStructure {
	public NativeLong ulMinKeySize;
	public NativeLong ulMaxKeySize;
	public NativeLong flags;
}
