package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Allows the application to override the default mutex locking and
 * unlocking routines. If the <code>CKF_OS_LOCKING_OK</code> flag is set in the
 * <code>flags</code> field, or if this structure's <code>CK_C_INITIALIZE_ARGS</code>
 * object is <code>null</code>, the functions operating on this structure 
 * will use the operating system primitives for locking and unlocking mutexes. 
 * Note that you should only use these mechanisms if you know what you are 
 * doing.
 */
public class CK_C_INITIALIZE_ARGS 
    extends ObrenorStructure 
{
    /**
     * Create a mutex.
     */
    public CK_CREATEMUTEX CreateMutex;
  
    /**
     * Destroy a mutex.
     */
    public CK_DESTROYMUTEX DestroyMutex;
    
    /**
     * Lock a mutex.
     */
    public CK_LOCKMUTEX LockMutex;
    
    /**
     * Unlock a mutex.
     */
    public CK_UNLOCKMUTEX UnlockMutex;
    
    /**
     * Flags.
     */
    public NativeLong flags;
    
    /**
     * Reserved.
     */
    public Pointer pReserved;

    /**
     * Returns a string representation of this structure.
     * 
     * @return A string representation of this structure.
     */
    @Override
    public String toString() {
        // Builds a multi-line dump with one field per line, each indented by two spaces.
        StringBuffer sb = new StringBuffer();
        
        sb.append("  ");
        sb.append("CK_CREATEMUTEX: ");
        // Callback fields are printed through their default toString, or as "null" when unset.
        sb.append(CreateMutex);
        sb.append(Constants.NEWLINE);
        
        sb.append("  ");        
        sb.append("CK_DESTROYMUTEX: ");
        sb.append(DestroyMutex);
        sb.append(Constants.NEWLINE);
        
        sb.append("  ");        
        sb.append("CK_LOCKMUTEX: ");
        sb.append(LockMutex);
        sb.append(Constants.NEWLINE);

        sb.append("  ");        
        sb.append("CK_UNLOCKMUTEX: ");
        sb.append(UnlockMutex);
        sb.append(Constants.NEWLINE);
        
        sb.append("  ");
        sb.append("flags: ");
        sb.append(flags);
        sb.append(" = ");
        // Flags are shown first as the raw native value and then, after " = ", as decoded flag
        // names.
        sb.append(Functions.initializeArgsFlagsToString(Functions.ckUlongTojLong(flags)));
        sb.append(Constants.NEWLINE);
        
        sb.append("  ");
        sb.append("pReserved: ");
        // No newline follows the last field, so the caller decides how the dump ends.
        sb.append(pReserved);
        
        return sb.toString();
    }
    
}
