/*
 * Native session-info record: slot, state, flags and device error as NativeLongs.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

public class CK_SESSION_INFO extends ObrenorStructure {
	public NativeLong slotID;
	public NativeLong state;
	public NativeLong flags;
	public NativeLong ulDeviceError;
}
