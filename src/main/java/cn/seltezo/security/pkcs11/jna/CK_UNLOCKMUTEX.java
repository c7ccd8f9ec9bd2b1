/*
 * Callback a native module calls to release the mutex at pMutex.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public interface CK_UNLOCKMUTEX extends Callback {

	NativeLong invoke(Pointer pMutex);
}
