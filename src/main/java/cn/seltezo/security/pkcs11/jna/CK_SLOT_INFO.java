/*
 * Native slot-info record: 64- and 32-byte text fields, a flag word and two versions.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

public class CK_SLOT_INFO extends ObrenorStructure {
	public byte[] slotDescription = new byte[64];
	public byte[] manufacturerID = new byte[32];
	public NativeLong flags;
	public CK_VERSION hardwareVersion;
	public CK_VERSION firmwareVersion;
}
