/*
 * Callback a native module invokes with a session handle, an event code and the application
 * pointer.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public interface CK_NOTIFY extends Callback {
	public NativeLong CK_NOTIFY(NativeLong hSession, NativeLong event, Pointer pApplication) throws PKCS11Exception;
}
