package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * JNA callback interface for <code>CK_DESTROYMUTEX</code>.
 * <p>
 * Original C signature:
 * <code>CK_RV (CK_CALLBACK_FUNCTION(CK_DESTROYMUTEX, 
 *   pMutex));
 * </code>
 */
public interface CK_DESTROYMUTEX extends Callback {
    
    /**
     * Callback method for <code>CK_DESTROYMUTEX</code>.
     * <p>
     * Original signature : <code>CK_RV CK_CALLBACK_FUNCTION(CK_DESTROYMUTEX, 
     *   pMutex)</code>
     * @param pMutex The PKCS#11 pointer to the application mutex handler.
     */
    NativeLong invoke(Pointer pMutex);
}
