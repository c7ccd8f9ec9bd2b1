package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA callback interface for <code>CK_CREATEMUTEX</code>.
 * <p>
 * Original C signature:
 * <code>CK_RV (CK_CALLBACK_FUNCTION(CK_CREATEMUTEX, 
 *   ppMutex));
 * </code>
 */
public interface CK_CREATEMUTEX extends Callback {
    
    /**
     * Callback method for <code>CK_CREATEMUTEX</code>.
     * <p>
     * Original signature : <code>CK_RV CK_CALLBACK_FUNCTION(CK_CREATEMUTEX, 
     *   ppMutex)</code>
     * @param ppMutex The PKCS#11 pointer to the application mutex handler.
     */
    NativeLong invoke(PointerByReference ppMutex);
}
