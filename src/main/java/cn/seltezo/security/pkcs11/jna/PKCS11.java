package cn.seltezo.security.pkcs11.jna;

import cn.seltezo.commons.TopSystem;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper around a native PKCS#11 library that is loaded through JNA.
 * Some PKCS#11 functions are not implemented and throw an
 * UnsupportedOperationException.
 */
public class PKCS11
{
    /**
     * One empty array shared by all callers, used when a module reports no mechanisms.
     */
    private static final long[] LONG0 = new long[0];

    private static final Log log = LogFactory.getLog("TopP11-PKCS11");

    /**
     * Read and written only inside the synchronized static getInstance methods, which serializes
     * access to the map.
     */
    private static final Map<String, PKCS11> moduleMap = new HashMap<String, PKCS11>();

    private final String pkcs11Module;
    private final ModuleData pNativeData;

    /**
     * Capacity of the fixed result buffer in C_DigestFinal, and the minimum output buffer size in
     * C_DigestSingle.
     */
    private static final int MAX_DIGEST_LEN = 64;

    public static final String DEFAULT_FUNCTION_LIST_NAME = "C_GetFunctionList";

    /**
	 * Does nothing; the native library is loaded when the module is connected.
	 */
	public static void loadNative() {
	}


	/**
	 * Connection failures of any kind reach the caller as an IOException carrying the original
	 * message.
	 */
	PKCS11(String pkcs11Modul, String[] paths,String functionList) throws IOException {
		try {
			this.pNativeData = connect(pkcs11Modul, paths,functionList);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		this.pkcs11Module = pkcs11Modul;
	}

	/**
	 * Connects to PKCS#11 library. The pInitArgs can be null in most cases. If
	 * you have special needs, pInitArgs must be an object of type CK_C_INITIALIZE_ARGS.
	 *
	 * @param pkcs11ModulePath The path to the PKCS#11 library
	 * @param functionListName The name of the native function in the library to call, e.g 'C_GetFunctionList'
	 * @param pInitArgs
	 *            Argument to the C_Initialize function. Normally just use
	 *            null, but if you really need you can set special flags or
	 *            set up the callback functions.
	 * @return The PKCS#11 module
	 * @throws java.io.IOException if the module file is not found
	 * @throws PKCS11Exception if calling the C_Initialize function failed
	 */
	public static synchronized PKCS11 getInstance(String pkcs11ModulePath,String functionListName,
			CK_C_INITIALIZE_ARGS pInitArgs, boolean omitInitialize)  throws IOException, PKCS11Exception {
		return getInstance(pkcs11ModulePath,null,functionListName,pInitArgs,omitInitialize);
	}

	/**
	 * Connects to PKCS#11 library. The pInitArgs can be null in most cases. If
	 * you have special needs, pInitArgs must be an object of type CK_C_INITIALIZE_ARGS.
	 *
	 * @param pkcs11ModulePath The path to the PKCS#11 library
	 * @param functionListName The name of the native function in the library to call, e.g 'C_GetFunctionList'
	 * @param pInitArgs
	 *            Argument to the C_Initialize function. Normally just use
	 *            null, but if you really need you can set special flags or
	 *            set up the callback functions.
	 * @return The PKCS#11 module
	 * @throws java.io.IOException if the module file is not found
	 * @throws PKCS11Exception if calling the C_Initialize function failed
	 */
	public static synchronized PKCS11 getInstance(String pkcs11ModulePath,String[] nativePaths,String functionListName,
			CK_C_INITIALIZE_ARGS pInitArgs, boolean omitInitialize)
			throws IOException, PKCS11Exception
	{
	    // One instance is cached per module path string, so later calls with the same string
	    // return it and ignore the other arguments. The key is the path as given, before
	    // canonicalization, so different spellings of one file produce separate entries.
	    PKCS11 pkcs11 = moduleMap.get(pkcs11ModulePath);

		if (pkcs11 == null) {
			// 2L: CKF_OS_LOCKING_OK
	        if ((pInitArgs != null) && ((Functions.ckUlongTojLong(pInitArgs.flags) & 2L) != 0L)) {
	            pkcs11 = new PKCS11(pkcs11ModulePath,nativePaths,functionListName);
	        } else {
	            pkcs11 = new SynchronizedPKCS11(pkcs11ModulePath,nativePaths,functionListName);
	        }
	        // When omitInitialize is true, C_Initialize is skipped entirely and the caller is
	        // responsible for it.
	        if (!omitInitialize) {
	            try {
	                pkcs11.C_Initialize(pInitArgs);
	            } catch (PKCS11Exception e) {
	                // 401L: CKR_CRYPTOKI_ALREADY_INITIALIZED
	                if (e.getErrorCode() != 401L) {
	                    throw e;
	                }
	            }
	        }
	        // The instance is cached only after initialization succeeds. A failed init leaves no
	        // entry, and the next call tries again from scratch.
	        moduleMap.put(pkcs11ModulePath, pkcs11);
	    }

	    return pkcs11;
	}

	private ModuleData connect(String pkcs11ModulePath,String[] paths,
			String functionListName) throws IOException {

		try {
			File libFile = new File(pkcs11ModulePath);
			// The canonical file gives an absolute parent directory to use as the search path,
			// even when a relative path was supplied.
			libFile = libFile.getCanonicalFile(); // if created from a relative path, convert to absolute path
			log.debug("java.library.path:"+System.getProperty("java.library.path"));
			log.debug("jni.library.path:"+System.getenv("jni.library.path"));
			// The search path is keyed by the library's file name, so the getInstance lookup below
			// is directed to the module's own directory as well as to each extra path.
			NativeLibrary.addSearchPath(libFile.getName(), libFile.getParent());
			log.debug("Added search path "+libFile.getParent());
			if(paths!=null && paths.length>0){
				for(String path:paths){
					// Relative extra paths are resolved against the process working directory.
					path=(new File(path)).getAbsolutePath();
					NativeLibrary.addSearchPath(libFile.getName(), path);
					log.debug("Added search path "+path);
				}
			}
			// JNA resolves the library by name through the search paths registered above, so the
			// file actually loaded is logged on the next lines.
			final NativeLibrary hModule = NativeLibrary.getInstance(libFile.getName());
			log.info("Connects PKCS#11 library "+hModule.getName());
			log.info("PKCS#11 library file "+hModule.getFile().getAbsolutePath());

			Function CK_C_GetFunctionList = hModule.getFunction(functionListName);
			PointerByReference pFunctionList = new PointerByReference();

			// The function-list entry point is called with a pointer to a pointer. A nonzero
			// return throws before that pointer is read.
			NativeLong rv = (NativeLong)CK_C_GetFunctionList.invoke(NativeLong.class,new Object []{pFunctionList});
			this.ckAssertReturnValueOK(rv);

			final CK_FUNCTION_LIST C_GetFunctionList;

			log.info("OS is "+TopSystem.OS_NAME);
			// The structure is built with a different constructor depending on the OS name. The
			// regular expression matches names beginning with "Windows" or "windows".
			if(TopSystem.OS_NAME.matches("[W|w]indows.*")){
				 C_GetFunctionList = new CK_FUNCTION_LIST(pFunctionList.getValue());
			}else{
				 C_GetFunctionList = new CK_FUNCTION_LIST(pFunctionList.getValue(), Structure.ALIGN_DEFAULT);
			}
			log.debug("C_GetFunctionList: "+C_GetFunctionList);

			Object applicationMutexHandler = null;

			final ModuleData moduleData = new ModuleData(hModule, C_GetFunctionList, applicationMutexHandler);
			log.debug("connect "+hModule.getName()+" success!");
			return moduleData;
		} catch (Throwable e) {
			IOException ex = new IOException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}

	}

	/**
	 * Returns the function list of the connected module; the arguments are ignored.
	 *
	 * @param pkcs11ModulePath 	The path to the PKCS#11 library
	 * @param functionListName The name of the native function in the library to call, e.g 'C_GetFunctionList'
	 * @return the function list of this module
	 */
	public CK_FUNCTION_LIST C_GetFunctionList(String pkcs11ModulePath,String functionListName) throws Exception {
		// Both arguments are ignored, and the table loaded at construction is returned.
		return getFunctionList();
	}

	private void disconnect() {
		pNativeData.hModule.dispose();
	}

	/**
	 * Calls the C_Initialize function
	 * @param pInitArgs  CK_C_INITIALIZE_ARGS object if pkcs#11 library requires it.
	 * @throws PKCS11Exception if calling the C_Initialize function failed
	 */
	void C_Initialize(Object pInitArgs) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = getFunctionList();
		CK_C_INITIALIZE_ARGS ckpInitArgs;
		if(pInitArgs!=null){
			// A non-null argument of any other type fails with CKR_ARGUMENTS_BAD (7) before the
			// module is called.
			if(!(pInitArgs instanceof CK_C_INITIALIZE_ARGS)){
				log.error("pInitArgs must be the CK_C_INITIALIZE_ARGS objcet");
				throw new  PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
			}
			ckpInitArgs=(CK_C_INITIALIZE_ARGS)pInitArgs;
		}
		else
			ckpInitArgs=null;


		log.debug("C_Initialize invoke,args:"+ckpInitArgs);
		NativeLong rv = ckpFunctions.C_Initialize(ckpInitArgs);
		log.debug("C_Initialize invoke success!");
		// The argument structure is wiped after the call, so a caller's CK_C_INITIALIZE_ARGS holds
		// cleared contents afterwards.
		this.free(ckpInitArgs);
		log.debug("free args:"+ckpInitArgs);
		ckpInitArgs=null;
		// Both success and 401 (already initialized) count as success here.
		ckAssertReturnValue(rv, 401L); // CKR_CRYPTOKI_ALREADY_INITIALIZED
	}

	/**
	 * Calls the C_Finalize function
	 * @param pReserved  must be null
	 * @throws PKCS11Exception if calling the C_Finalize function failed
	 */
	public void C_Finalize(Object pReserved) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = getFunctionList();
		// Only null is accepted. Anything else throws a RuntimeException before the module is
		// called.
		if (pReserved != null) {
			throw new RuntimeException("pReserved is reserved. Should be null");
		}
		final Pointer ckpReserved = null;
		NativeLong rv = ckpFunctions.C_Finalize(ckpReserved);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_GetInfo function.
	 *
	 * @return module info
	 * @throws PKCS11Exception if calling the C_GetInfo function failed
	 */
	public CK_INFO C_GetInfo() throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = getFunctionList();
		final CK_INFO ckLibInfo = new CK_INFO();
		NativeLong rv = ckpFunctions.C_GetInfo(ckLibInfo);
		this.ckAssertReturnValueOK(rv);
		return ckLibInfo;
	}

	/**
	 * Calls the C_GetSlotList function.
	 *
	 * @param tokenPresent only accept slots, in which a token is present
	 * @return array or slot ids
	 * @throws PKCS11Exception if calling the C_GetSlotList function failed
	 */
	public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
		long[] jSlotList = null;

		final CK_FUNCTION_LIST ckpFunctions = getFunctionList();
		final byte ckTokenPresent = Functions.jBooleanToCKBBool(tokenPresent);
		final NativeLongByReference ckTokenCountRef = new NativeLongByReference();

		// get count
		NativeLong rv = ckpFunctions
				.C_GetSlotList(ckTokenPresent, null, ckTokenCountRef);
		this.ckAssertReturnValueOK(rv);
		final NativeLong ckTokenCount = ckTokenCountRef.getValue();

		// A count of zero returns an empty array without making the second native call.
		if (Functions.ckUlongTojLong(ckTokenCount) > 0) {
			// get slotIDs
			final NativeLong[] ckpSlotList = new NativeLong[(int)Functions.ckUlongTojLong(ckTokenCount)];
			rv = ckpFunctions.C_GetSlotList(ckTokenPresent, ckpSlotList,ckTokenCountRef);
			this.ckAssertReturnValueOK(rv);
			jSlotList = Functions.ckULongArrayToJLongArray(ckpSlotList);
		} else {
			jSlotList = new long[0];
		}

		return jSlotList;
	}

	/**
	 * Calls the C_GetSlotInfo function.
	 *
	 * @param slotID
	 *            ID of the slot to check
	 * @return slot info
	 * @throws PKCS11Exception
	 *             if calling the C_GetSlotInfo function failed
	 */
	public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = getFunctionList();
		final NativeLong ckSlotID = Functions.jLongToCKULong(slotID);
		final CK_SLOT_INFO ckSlotInfo = new CK_SLOT_INFO();

		NativeLong rv = ckpFunctions.C_GetSlotInfo(ckSlotID, ckSlotInfo);
		this.ckAssertReturnValueOK(rv);

		return ckSlotInfo;
	}

	/**
	 * Calls the C_GetTokenInfo function.
	 *
	 * @param slotID
	 *            ID of the slot to check
	 * @return the info
	 * @throws PKCS11Exception
	 *             if calling the C_GetTokenInfo function failed
	 */
	public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = getFunctionList();
		final NativeLong ckSlotID = Functions.jLongToCKULong(slotID);
		final CK_TOKEN_INFO ckTokenInfo = new CK_TOKEN_INFO();
		NativeLong rv = ckpFunctions.C_GetTokenInfo(ckSlotID, ckTokenInfo);
		this.ckAssertReturnValueOK(rv);

		return ckTokenInfo;
	}

	/**
	 * Calls the C_GetMechanismList function.
	 *
	 * @param slotID
	 *            ID of the slot to check
	 * @return an array of supported mechanism types
	 * @throws PKCS11Exception
	 *             if calling the C_GetMechanismList function failed
	 */
	public long[] C_GetMechanismList(long slotID) throws PKCS11Exception
	{
		NativeLong ckSlotID = null;
		NativeLong ckulCount = null;
		NativeLong[] ckpMechanismList = null;
		long[] jMechanismList = null;
		CK_FUNCTION_LIST ckpFunctions = null;

		ckpFunctions = this.getFunctionList();
		ckSlotID = Functions.jLongToCKULong(slotID);

		// get count
		final NativeLongByReference ckMechanismNumberRef = new NativeLongByReference();
		NativeLong rv = ckpFunctions.C_GetMechanismList(ckSlotID, null,ckMechanismNumberRef);
		this.ckAssertReturnValueOK(rv);
		ckulCount =ckMechanismNumberRef.getValue();

		// A count of zero returns the shared empty array without a second call.
		if (Functions.ckUlongTojLong(ckulCount) > 0) {
			// get mechanisms
			ckpMechanismList = new NativeLong[(int)Functions.ckUlongTojLong(ckulCount)];
			rv = ckpFunctions.C_GetMechanismList(ckSlotID, ckpMechanismList,ckMechanismNumberRef);
			// Converts exactly as many entries as the first call reported.
			jMechanismList = Functions.ckULongArrayToJLongArray(ckpMechanismList, (int)Functions.ckUlongTojLong(ckulCount));
			this.free(ckpMechanismList);
			ckpMechanismList = null;
			this.ckAssertReturnValueOK(rv);
		} else {
			// The shared constant means callers must not modify the returned empty array or
			// compare it by identity.
			jMechanismList = LONG0; // avoid allocation of 0-length arrays
		}

		return jMechanismList;
	}

	/**
	 * Calls the C_GetMechanismInfo function.
	 *
	 * @param slotID
	 *            The ID of the slot to access
	 * @param type
	 *            The mechanism type to get the info for
	 * @return the mechanism info
	 * @throws PKCS11Exception
	 *             if calling the C_GetMechanismInfo function failed
	 */
	public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {

		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		final NativeLong ckSlotID = Functions.jLongToCKULong(slotID);
		final NativeLong ckMechanismType = Functions.jLongToCKULong(type);
		final CK_MECHANISM_INFO ckMechanismInfo = new CK_MECHANISM_INFO();

		NativeLong rv = ckpFunctions.C_GetMechanismInfo(ckSlotID,ckMechanismType, ckMechanismInfo);
		this.ckAssertReturnValueOK(rv);

		return ckMechanismInfo;
	}

	/**
	 * Calls the C_InitToken function.
	 *
	 * @param slotID
	 *            Slot number to initialize
	 * @param pPin
	 *            SO Pin
	 * @param pLabel
	 *            New token Label
	 * @throws PKCS11Exception
	 *             if calling the C_InitToken function failed
	 */
	public void C_InitToken(	long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception {

		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		final NativeLong ckSlotID = Functions.jLongToCKULong(slotID);

        byte[] buffer = Functions.jCharArrayToCKCharArray(pPin);
        int bufferLen = buffer.length;
        Memory pBuf = new Memory(bufferLen);
        pBuf.write(0, buffer, 0, bufferLen);
        Pointer ckpPin = pBuf;
        final NativeLong ckPinLength = Functions.jLongToCKULong(bufferLen);
        buffer = null;
        bufferLen = 0;
        pBuf = null;

        // 32 is the fixed width of a token label in PKCS#11.
        buffer = Functions.jCharArrayToCKCharArray(pLabel,32);
        bufferLen = buffer.length;
        pBuf = new Memory(bufferLen);
        pBuf.write(0, buffer, 0, bufferLen);
        Pointer ckpLabel = pBuf;
        buffer = null;
        bufferLen = 0;
        pBuf = null;

		final NativeLong rv =  ckpFunctions.C_InitToken(ckSlotID, ckpPin, ckPinLength, ckpLabel);

		this.free(ckpPin);
		ckpPin = null;
		this.free(ckpLabel);
		ckpLabel  = null;
		this.ckAssertReturnValueOK(rv);
	}


	/**
	 * Calls the C_InitPIN function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pPin
	 *            New user PIN
	 * @throws PKCS11Exception
	 *             if calling the C_InitPIN function failed
	 */
	public void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
        byte[] buffer = Functions.jCharArrayToCKCharArray(pPin);
        int bufferLen = buffer.length;
        Memory pBuf = new Memory(bufferLen);
        pBuf.write(0, buffer, 0, bufferLen);
        Pointer ckpPin  = pBuf;
        final NativeLong ckPinLength = Functions.jLongToCKULong(bufferLen) ;

        buffer = null;
        bufferLen = 0;
        pBuf = null;


		final NativeLong rv =  ckpFunctions.C_InitPIN(ckSessionHandle, ckpPin, ckPinLength);
		this.free(ckpPin);
		ckpPin  = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_SetPIN function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pOldPin
	 *            Old PIN
	 * @param pNewPin
	 *            New PIN
	 * @throws PKCS11Exception
	 *             if calling the C_SetPIN function failed
	 */
	public void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin)  throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

        byte[] buffer = Functions.jCharArrayToCKCharArray(pOldPin);
        int bufferLen = buffer.length;
        Memory pBuf = new Memory(bufferLen);
        pBuf.write(0, buffer, 0, bufferLen);
        Pointer ckpOldPin = pBuf;
        final NativeLong ckOldPinLength = Functions.jLongToCKULong(bufferLen);
        buffer = null;
        bufferLen = 0;
        pBuf = null;

        buffer = Functions.jCharArrayToCKCharArray(pNewPin);
        bufferLen = buffer.length;
        pBuf = new Memory(bufferLen);
        pBuf.write(0, buffer, 0, bufferLen);
        Pointer ckpNewPin = pBuf;
        final NativeLong ckNewPinLength = Functions.jLongToCKULong(bufferLen);
        buffer = null;
        bufferLen = 0;
        pBuf = null;


		final NativeLong  rv = ckpFunctions.C_SetPIN(ckSessionHandle, ckpOldPin, ckOldPinLength, ckpNewPin, ckNewPinLength);
		this.free(ckpOldPin);
		ckpOldPin = null;
		this.free(ckpNewPin);
		ckpNewPin  = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_OpenSession function.
	 *
	 * @param slotID
	 *            The ID of the slot to use
	 * @param flags
	 *            Flags indicating session options
	 * @param pApplication
	 *            must be null
	 * @param Notify
	 *            must be null
	 * @return the session handle
	 * @throws PKCS11Exception
	 *             if calling the C_OpenSession function failed
	 */
	public long C_OpenSession(long slotID, long flags, Object pApplication,
													CK_NOTIFY Notify) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSlotID = Functions.jLongToCKULong(slotID);
		final NativeLong ckFlags  = Functions.jLongToCKULong(flags);

		// Only null for both the application pointer and the callback is supported. Anything else
		// fails with CKR_ARGUMENTS_BAD (7) without opening a session.
		if (pApplication == null && Notify == null) {
			final Pointer ckpApplication = null;
			final CK_NOTIFY  ckNotify = null;
			final NativeLongByReference ckSessionHandleRef = new NativeLongByReference();
			NativeLong rv = ckpFunctions.C_OpenSession(ckSlotID,
																			ckFlags,
																			ckpApplication,
																			ckNotify,
																			ckSessionHandleRef);
			this.ckAssertReturnValueOK(rv);
			final NativeLong ckSessionHandle = ckSessionHandleRef.getValue();
			return Functions.ckUlongTojLong(ckSessionHandle);
		} else {
			throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
		}

	}

	/**
	 * Calls the C_CloseSession function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @throws PKCS11Exception
	 *             if calling the C_CloseSession function failed
	 */
	public void C_CloseSession(long hSession) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong rv = ckpFunctions.C_CloseSession(ckSessionHandle);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_CloseAllSessions function.
	 *
	 * @param slotID
	 *            The ID of the slot to close the sessions for
	 * @throws PKCS11Exception
	 *             if calling the C_CloseAllSessions function failed
	 */
	public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSlotID = Functions.jLongToCKULong(slotID);
		final NativeLong rv = ckpFunctions.C_CloseAllSessions(ckSlotID);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_GetSessionInfo function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @return session info
	 * @throws PKCS11Exception
	 *             if calling the C_GetSessionInfo function failed
	 */
	public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final CK_SESSION_INFO ckSessionInfo = new CK_SESSION_INFO();
		NativeLong rv = ckpFunctions.C_GetSessionInfo(ckSessionHandle, ckSessionInfo);
		this.ckAssertReturnValueOK(rv);
		return ckSessionInfo;
	}

	/**
	 * Calls the C_GetOperationState function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @return the current state of the cryptographic operation in a session
	 * @throws PKCS11Exception
	 *             if calling the C_GetOperationState function failed
	 */
	public byte[] C_GetOperationState(long hSession) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		// get length
		final NativeLongByReference ckStateLengthRef = new NativeLongByReference();
		// The first call passes a null buffer to learn the state size, and the second call fills a
		// buffer of that size.
		NativeLong rv = ckpFunctions.C_GetOperationState(ckSessionHandle, null, ckStateLengthRef);
		this.ckAssertReturnValueOK(rv);
		NativeLong ckStateLength = ckStateLengthRef.getValue();

		// get state
		byte[] jState;
		Pointer ckpState = new Memory(Functions.ckUlongTojLong(ckStateLength));
		rv = ckpFunctions.C_GetOperationState(ckSessionHandle, ckpState,ckStateLengthRef);
		// The state is read back using the length from the first call.
		jState = ckpState.getByteArray(0, (int)Functions.ckUlongTojLong(ckStateLength));
		this.free(ckpState);
		ckpState = null;
		this.ckAssertReturnValueOK(rv);

		return jState;
	}

	/**
	 * Calls the C_SetOperationState function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pOperationState
	 *            The previously saved state
	 * @param hEncryptionKey
	 *            common key for encyption/decryption operations or 0
	 * @param hAuthenticationKey
	 *            key for signing/verifying operations or 0
	 * @throws PKCS11Exception
	 *             if calling the C_SetOperationState function failed
	 */
	public void C_SetOperationState(long hSession, byte[] pOperationState,	long hEncryptionKey, long hAuthenticationKey)
															throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		final int stateLen = pOperationState.length ;
		Pointer ckpState = new Memory(stateLen);
		ckpState.write(0, pOperationState, 0 ,stateLen);
		final NativeLong ckStateLength = Functions.jLongToCKULong(stateLen);
		final NativeLong ckEncryptionKeyHandle = Functions.jLongToCKULong(hEncryptionKey);
		final NativeLong ckAuthenticationKeyHandle = Functions.jLongToCKULong(hAuthenticationKey);

		// set state
		final NativeLong rv = ckpFunctions.C_SetOperationState(ckSessionHandle,	ckpState, ckStateLength,
												ckEncryptionKeyHandle,	ckAuthenticationKeyHandle);
		this.free(ckpState);
		ckpState = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_Login function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param userType
	 *            Type of user who wants to login to the token
	 * @param pPin
	 *            User Pin
	 * @throws PKCS11Exception
	 *             if calling the C_Login function failed
	 */
	public void C_Login(long hSession, long userType, char[] pPin)  throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckUserType = Functions.jLongToCKULong(userType);

        byte[] buffer = Functions.jCharArrayToCKCharArray(pPin);
        int bufferLen = buffer.length;
		// The buffer has one extra trailing zero byte, but the length passed excludes it. For
		// example, a 6-character PIN allocates 7 bytes and passes 6.
		Pointer ckpPinArray = new Memory (bufferLen+1); // 1 byte for additional null byte
        ckpPinArray.write(0, buffer, 0, bufferLen);

		ckpPinArray.setByte(bufferLen, (byte) 0); // append 0
		final NativeLong ckPinLength = Functions.jLongToCKULong(bufferLen);

		final NativeLong rv = ckpFunctions.C_Login(	ckSessionHandle, ckUserType,ckpPinArray, ckPinLength);
		// The PIN bytes in native memory are wiped before the result is checked, so they are
		// cleared on failure too.
		this.free(ckpPinArray);
		ckpPinArray = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_Logout function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @throws PKCS11Exception
	 *             if calling the C_Logout function failed
	 */
	public void C_Logout(long hSession) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong rv = ckpFunctions.C_Logout(ckSessionHandle);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_CreateObject function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pTemplate
	 *            The object's template
	 * @return the new object's handle
	 * @throws PKCS11Exception
	 *             if calling the C_CreateObject function failed
	 */
	public long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		log.debug(Arrays.toString(pTemplate));
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		CK_ATTRIBUTE[] ckpAttributes = Functions.jAttributeArrayToCKAttributeArray(pTemplate);
		final NativeLong ckAttributesLength = Functions.jLongToCKULong(ckpAttributes.length);
		final NativeLongByReference ckObjectHandleRef = new NativeLongByReference();
		NativeLong rv;
		try{
			 // An exception thrown by the call on the Java side becomes the return value -1. The
			 // assert below turns this into a PKCS11Exception instead of letting it escape.
			 rv = ckpFunctions.C_CreateObject(ckSessionHandle, ckpAttributes, ckAttributesLength,ckObjectHandleRef);
		}catch(Exception e){
			e.printStackTrace();
			rv = new NativeLong(-1);
		}
		// The handle is read before the return code is checked, but it is returned only when the
		// call succeeded.
		final NativeLong ckObjectHandle = ckObjectHandleRef.getValue();
		final long jObjectHandle = Functions.ckUlongTojLong(ckObjectHandle);
		ckpAttributes=null;
		this.ckAssertReturnValueOK(rv);
		return jObjectHandle;
	}

	/**
	 * Calls the C_CopyObject function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param hObject
	 *            The object's handle
	 * @param pTemplate
	 *            The template for the new object
	 * @return the new object's handle
	 * @throws PKCS11Exception
	 *             if calling the C_CopyObject function failed
	 */
	public long C_CopyObject(long hSession, long hObject,	CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckObjectHandle = Functions.jLongToCKULong(hObject);
		CK_ATTRIBUTE[] ckpAttributes = Functions.jAttributeArrayToCKAttributeArray(pTemplate);
		final NativeLong ckAttributesLength = 	Functions.jLongToCKULong(ckpAttributes.length);
		final NativeLongByReference ckNewObjectHandleRef = new NativeLongByReference();

		final NativeLong rv = ckpFunctions.C_CopyObject(ckSessionHandle,ckObjectHandle, ckpAttributes,ckAttributesLength,ckNewObjectHandleRef);
		final NativeLong ckNewObjectHandle = ckNewObjectHandleRef.getValue();
		final long jNewObjectHandle =  Functions.ckUlongTojLong(ckNewObjectHandle);
		ckpAttributes=null;
		this.ckAssertReturnValueOK(rv);
		return jNewObjectHandle;
	}

	/**
	 * Calls the C_DestroyObject function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param hObject
	 *            Handle of the object to destroy
	 * @throws PKCS11Exception
	 *             if calling the C_DestroyObject function failed
	 */
	public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckObjectHandle = Functions.jLongToCKULong(hObject);
		final NativeLong rv = ckpFunctions.C_DestroyObject(ckSessionHandle, ckObjectHandle);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_GetObjectSize function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param hObject
	 *            The object's handle
	 * @return the object size
	 * @throws PKCS11Exception
	 *             if calling the C_GetObjectSize function failed
	 */
	public long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckObjectHandle =  Functions.jLongToCKULong(hObject);

		final NativeLongByReference ckObjectSizeRef = new NativeLongByReference();

		final NativeLong rv = ckpFunctions.C_GetObjectSize(ckSessionHandle, ckObjectHandle,ckObjectSizeRef);
		// The size is read before the check and used only when the call succeeded.
		final NativeLong ckObjectSize = ckObjectSizeRef.getValue();
		this.ckAssertReturnValueOK(rv);
		return Functions.ckUlongTojLong(ckObjectSize);
	}

	/**
	 * Calls the C_GetAttributeValue function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param hObject
	 *            The object's handle
	 * @param pTemplate
	 *            Attribute array, contains attributes that will be replaced
	 *            with their value
	 * @throws PKCS11Exception
	 *             if calling the C_GetAttributeValue function failed
	 */
	public void C_GetAttributeValue(long hSession, long hObject,
			CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		// Logging only. The template is still required to be non-null further down because its
		// length is read.
		if (pTemplate != null) {
			for (int i = 0; i < pTemplate.length; i++) {
				final CK_ATTRIBUTE attribute = pTemplate[i];
				log.debug("GetAttribute："+attribute.toString());
			}
		}

		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckObjectHandle = Functions.jLongToCKULong(hObject);
		CK_ATTRIBUTE[] ckpAttributes = Functions.jAttributeArrayToCKAttributeArray(pTemplate);
		final NativeLong ckAttributesLength = Functions.jLongToCKULong(ckpAttributes.length);

		// drop all value buffers so that the first call only queries the lengths
		for (int i = 0; i < Functions.ckUlongTojLong(ckAttributesLength); i++) {
			// Any value buffer the caller supplied is wiped and dropped, so the first native call
			// reports only the lengths.
			if (ckpAttributes[i].pValue != null) {
				this.free(ckpAttributes[i].pValue);
				ckpAttributes[i].pValue = null;
			}
		}

		// ckpAttributes is a reference!
		NativeLong rv = ckpFunctions.C_GetAttributeValue(ckSessionHandle,
				ckObjectHandle, ckpAttributes, ckAttributesLength);
		this.ckAssertReturnValueOK(rv);
		// for every PKCS#11 attribute with a length reported: allocate a buffer of that size
		for (int i = 0; i < Functions.ckUlongTojLong(ckAttributesLength); i++) {
			final NativeLong ckBufferLength = ckpAttributes[i].ulValueLen;
			// Attributes reported with a length of zero or less get no buffer and keep a null
			// value.
			if (ckBufferLength.longValue() > 0) {
				ckpAttributes[i].pValue =  new Memory(Functions.ckUlongTojLong(ckBufferLength));
				// The length is set again so that the second call sees the buffer size matching
				// the allocation.
				ckpAttributes[i].ulValueLen = ckBufferLength;
			}
		}

		// get value !!
		rv = ckpFunctions.C_GetAttributeValue(ckSessionHandle, ckObjectHandle,	ckpAttributes, ckAttributesLength);

		// copy the returned values back into the caller's template
		for (int i = 0; i < Functions.ckUlongTojLong(ckAttributesLength); i++) {
			final NativeLong ckBufferLength = ckpAttributes[i].ulValueLen;
			if (ckBufferLength.longValue() > 0) {
				// Each returned attribute gets a fresh native buffer in the caller's template,
				// replacing its previous value pointer. The length is set to the reported size.
				pTemplate[i].pValue =  new Memory(Functions.ckUlongTojLong(ckBufferLength));
				pTemplate[i].pValue.write(0, ckpAttributes[i].getByteArray(),0,(int)Functions.ckUlongTojLong(ckBufferLength));
				pTemplate[i].ulValueLen = new NativeLong(Functions.ckUlongTojLong(ckBufferLength));

			}
		}
		ckpAttributes = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_SetAttributeValue function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param hObject
	 *            The object's handle
	 * @param pTemplate
	 *            Attribute array, contains attributes that will be set
	 * @throws PKCS11Exception
	 *             if calling the C_SetAttributeValue function failed
	 */
	public void C_SetAttributeValue(long hSession, long hObject,
			CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckObjectHandle = Functions.jLongToCKULong(hObject);
		CK_ATTRIBUTE[] ckpAttributes = Functions.jAttributeArrayToCKAttributeArray(pTemplate);
		final NativeLong ckAttributesLength = Functions.jLongToCKULong(ckpAttributes.length);

		final NativeLong rv = ckpFunctions.C_SetAttributeValue(ckSessionHandle,ckObjectHandle,
								ckpAttributes,ckAttributesLength);
		ckpAttributes = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_FindObjectsInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pTemplate
	 *            the template for the object search
	 * @throws PKCS11Exception
	 *             if calling the C_FindObjectsInit function failed
	 */
	public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		log.debug(Arrays.toString(pTemplate));
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		CK_ATTRIBUTE[] ckpAttributes = Functions.jAttributeArrayToCKAttributeArray(pTemplate);
		final NativeLong ckAttributesLength = Functions.jLongToCKULong(ckpAttributes.length);
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		final NativeLong rv = ckpFunctions.C_FindObjectsInit(ckSessionHandle, ckpAttributes,ckAttributesLength);
		ckpAttributes = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_FindObjects function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param ulMaxObjectCount
	 *            The desired number of returned object handles
	 * @return handles of the matched objects
	 * @throws PKCS11Exception
	 *             if calling the C_FindObject function failed
	 */
	public long[] C_FindObjects(long hSession, long ulMaxObjectCount)
			throws PKCS11Exception {
		// The handle array is allocated at the requested size before the call, so the count must
		// be between 1 and 4096. Anything else fails with CKR_ARGUMENTS_BAD (7) before any native
		// call.
		if ((ulMaxObjectCount < 1) || (ulMaxObjectCount > 4096)) {
			// we read as a buffer - insure that we don't allocate to much
			throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
		}
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		NativeLong ckMaxObjectLength = Functions.jLongToCKULong(ulMaxObjectCount);
		final NativeLongByReference ckActualObjectCountRef = new NativeLongByReference();
		final NativeLong[] ckpObjectHandleArray = new NativeLong[(int)Functions.ckUlongTojLong(ckMaxObjectLength)];

		NativeLong rv = ckpFunctions.C_FindObjects(ckSessionHandle,ckpObjectHandleArray,ckMaxObjectLength, ckActualObjectCountRef);
		final NativeLong ckActualObjectCount = ckActualObjectCountRef.getValue();


		// Only the first actual-count entries become handles. For example, with a maximum of 100
		// and 3 matches, a three-element array is returned.
		final long[] jObjectHandleArray = Functions.ckULongArrayToJLongArray(ckpObjectHandleArray, (int)Functions.ckUlongTojLong(ckActualObjectCount));
		// The whole array is cleared, including slots the module did not fill.
		for (int i = 0; i < ckpObjectHandleArray.length; i++) {
			this.free(ckpObjectHandleArray[i]);
			ckpObjectHandleArray[i] = null;
		}
		this.ckAssertReturnValueOK(rv);
		return jObjectHandleArray;
	}

	/**
	 * Calls the C_FindObjectsFinal function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @throws PKCS11Exception if calling the C_FindObjectsFinal function failed
	 */
	public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong rv = ckpFunctions.C_FindObjectsFinal(ckSessionHandle);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_EncryptInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The encryption mechanism
	 * @param hKey
	 *            Encryption/decryption key handle
	 * @throws PKCS11Exception if calling the C_EncryptInit function failed
	 */
	public void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckKeyHandle =  Functions.jLongToCKULong(hKey);
		CK_MECHANISM ckMechanism =  pMechanism;
		final NativeLong rv = ckpFunctions.C_EncryptInit(ckSessionHandle,ckMechanism, ckKeyHandle);
		ckMechanism = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_Encrypt function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            The plaintext
	 * @param inOfs
	 *            Offset of plaintext in byte array
	 * @param inLen
	 *            Length of plaintext
	 * @param out
	 *            Encrypted data
	 * @param outOfs
	 *            Offset of ciphertext in byte array
	 * @param outLen
	 *            Length of ciphertext
	 * @return number of ciphertext bytes
	 * @throws PKCS11Exception
	 *             if calling the C_Encrypt function failed
	 */
	public int C_Encrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs,int outLen)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		Pointer inBufP;
		// The input buffer is never smaller than 4096 bytes. For example, inLen 100 still
		// allocates 4096, while inLen 5000 allocates exactly 5000. Only inLen bytes are written
		// and passed as the length.
		if (inLen > Constants.MAX_STACK_BUFFER_LEN) {
			inBufP = new Memory(inLen);
		} else {
			inBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
		}
		inBufP.write(0, in, inOfs, inLen);

		final NativeLong inBufPLen = Functions.jLongToCKULong(inLen);

		// do it
		NativeLong ckEncryptedPartLen = new NativeLong(outLen);

        Pointer outBufP;
        if (outLen > Constants.MAX_STACK_BUFFER_LEN) {
            outBufP = new Memory(outLen);
        } else {
            outBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
        }
		final NativeLongByReference ckEncryptedPartLenRef = new NativeLongByReference(
				ckEncryptedPartLen);
		NativeLong rv = ckpFunctions.C_Encrypt(ckSessionHandle,
				inBufP, inBufPLen, outBufP,
				ckEncryptedPartLenRef);


		// A return of 336 (CKR_BUFFER_TOO_SMALL) means the module wrote the needed length into the
		// length reference. The output buffer is reallocated to exactly that size and the call is
		// repeated once. A second failure is left for the assert below.
		if (Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckEncryptedPartLenRef.getValue()));
		    rv = ckpFunctions.C_Encrypt(ckSessionHandle,
		            inBufP, inBufPLen, outBufP,
                    ckEncryptedPartLenRef);
		}

		ckEncryptedPartLen = ckEncryptedPartLenRef.getValue();
		final int jEncryptedPartLen = (int)Functions.ckUlongTojLong(ckEncryptedPartLen);
		this.ckAssertReturnValueOK(rv);

		if (jEncryptedPartLen > 0) {
			// The result is copied into out at outOfs. out must have room for the length the
			// module reports, not just for outLen.
			outBufP.read(0, out, outOfs, jEncryptedPartLen);
		}
		this.free(inBufP);
		inBufP = null;

		this.free(outBufP);
		outBufP = null;

		return jEncryptedPartLen;
	}

	/**
	 * Calls the C_EncryptUpdate function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            Plaintext
	 * @param inOfs
	 *            Offset of plaintext in byte array
	 * @param inLen
	 *            Length of plaintext
	 * @param out
	 *            Encrypted data
	 * @param outOfs
	 *            Offset of ciphertext in byte array
	 * @param outLen
	 *            Length of ciphertext
	 * @return number of ciphertext bytes
	 * @throws PKCS11Exception
	 *             if calling the C_EncryptUpdate function failed
	 */
	public int C_EncryptUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen,
							  long directOut, byte[] out, int outOfs,int outLen)	throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		Pointer inBufP;
		// with a direct address use it as is, otherwise copy the input into a buffer
		if(directIn !=0){
			// A nonzero directIn is used as a raw native address with inOfs added to it. Nothing
			// is copied, and in is ignored on this path.
			inBufP= Pointer.createConstant(directIn+inOfs);
		}else{
			if (inLen > Constants.MAX_STACK_BUFFER_LEN) {
				inBufP = new Memory(inLen);
			} else {
				inBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
			}
			this.getByteArrayRegion(in, inOfs, inLen, inBufP);
		}

		final NativeLong inBufPLen = Functions.jLongToCKULong(inLen);

		// do it
		NativeLong ckEncryptedPartLen = new NativeLong(outLen);

		Pointer outBufP;
		if(directOut !=0){
			// Likewise, a nonzero directOut makes the module write straight to that address plus
			// outOfs.
			outBufP= Pointer.createConstant(directOut+outOfs);
		}else{
			if (outLen > Constants.MAX_STACK_BUFFER_LEN) {
				outBufP = new Memory(outLen);
			} else {
				outBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
			}
		}
		final NativeLongByReference ckEncryptedPartLenRef = new NativeLongByReference(
				ckEncryptedPartLen);
		NativeLong rv = ckpFunctions.C_EncryptUpdate(ckSessionHandle,
				inBufP, inBufPLen, outBufP,
				ckEncryptedPartLenRef);


		if (directOut==0&&Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckEncryptedPartLenRef.getValue()));
		    rv = ckpFunctions.C_EncryptUpdate(ckSessionHandle,
		            inBufP, inBufPLen, outBufP,
                    ckEncryptedPartLenRef);
		}

		ckEncryptedPartLen = ckEncryptedPartLenRef.getValue();
		final int jEncryptedPartLen = (int)Functions.ckUlongTojLong(ckEncryptedPartLen);
		this.ckAssertReturnValueOK(rv);

		if (directOut==0&&jEncryptedPartLen > 0) {
			outBufP.read(0, out, outOfs, jEncryptedPartLen);
		}
		if(directIn==0)
			this.free(inBufP);
		inBufP = null;

		if(directOut==0)
			this.free(outBufP);
		outBufP = null;

		return jEncryptedPartLen;
	}

	/**
	 * Calls the C_EncryptFinal function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param out
	 *            Last encrypted data
	 * @param outOfs
	 * 			Offset in byte array
	 * @param outLen
	 * 			Max length for out
	 * @return number of ciphertext bytes
	 * @throws PKCS11Exception
	 *             if calling the C_EncryptFinal function failed
	 */
	public int C_EncryptFinal(long hSession,long direct, byte[] out,int outOfs, int outLen)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		final NativeLong ckLastEncryptedPartLen = new NativeLong(outLen);
		final NativeLongByReference ckLastEncryptedPartLenRef = new NativeLongByReference(ckLastEncryptedPartLen);
		Pointer outBufP;
		// With a direct address the module writes into caller memory, so below, nothing is copied
		// into out and that memory is not wiped.
		if(direct!=0){
			outBufP=Pointer.createConstant(direct+ outOfs);
		}else{
			outBufP=new Memory(Math.max(outLen, Constants.MAX_STACK_BUFFER_LEN));
		}
		NativeLong rv = ckpFunctions.C_EncryptFinal(ckSessionHandle, outBufP,
				ckLastEncryptedPartLenRef);
		ckLastEncryptedPartLen.setValue(ckLastEncryptedPartLenRef.getValue().longValue());
		if (direct==0&&Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckLastEncryptedPartLenRef.getValue()));
            rv = ckpFunctions.C_EncryptFinal(ckSessionHandle, outBufP,
                    ckLastEncryptedPartLenRef);
        }

		ckLastEncryptedPartLen.setValue(ckLastEncryptedPartLenRef.getValue().longValue());
		final int jLastEncryptedPartLen = (int)Functions.ckUlongTojLong(ckLastEncryptedPartLen);
		this.ckAssertReturnValueOK(rv);
		// Copy-back happens only for the internally allocated buffer and only when the module
		// reports a positive length.
		if (direct==0&&jLastEncryptedPartLen > 0) {
			outBufP.read(0, out, outOfs, jLastEncryptedPartLen);
		}
		if(direct==0)
			this.free(outBufP);
		return jLastEncryptedPartLen;
	}

	/**
	 * Calls the C_DecryptInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The decryption mechanism
	 * @param hKey
	 *            Decryption key handle
	 * @throws PKCS11Exception
	 *             if calling the C_DecryptInit function failed
	 */
	public void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckKeyHandle = Functions.jLongToCKULong(hKey);
		CK_MECHANISM ckMechanism =  pMechanism;
		final NativeLong rv = ckpFunctions.C_DecryptInit(ckSessionHandle,ckMechanism, ckKeyHandle);
		ckMechanism = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_Decrypt function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            Encrypted data
	 * @param inOfs
	 *            Offset in byte array
	 * @param inLen
	 *            Length of ciphertext
	 * @param out
	 *            The plaintext
	 * @param outOfs
	 *            Offset in byte array
	 * @param outLen
	 *            Max length of plaintext
	 * @return plaintext bytes
	 * @throws PKCS11Exception if calling the C_Decrypt function failed
	 */
	public int C_Decrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs,
					int outLen) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		Pointer inBufP;
		if (inLen > Constants.MAX_STACK_BUFFER_LEN) {
			inBufP = new Memory(inLen);
		} else {
			inBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
		}
		inBufP.write(0, in, inOfs, inLen);

		final NativeLong inBufPLen = Functions.jLongToCKULong(inLen);

		// do it
		NativeLong ckPartLen = new NativeLong(outLen);

		Pointer outBufP;
		if (outLen > Constants.MAX_STACK_BUFFER_LEN) {
			outBufP = new Memory(outLen);
		} else {
			outBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
		}

		final NativeLongByReference ckPartLenRef = new NativeLongByReference(
				ckPartLen);

		NativeLong rv = ckpFunctions.C_Decrypt(ckSessionHandle, inBufP,
			inBufPLen, outBufP, ckPartLenRef);

		if (Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckPartLenRef.getValue()));
		    rv = ckpFunctions.C_Decrypt(ckSessionHandle, inBufP,
	                                        inBufPLen, outBufP, ckPartLenRef);
        }

		ckPartLen = ckPartLenRef.getValue();
		final int jPartLen = (int)Functions.ckUlongTojLong(ckPartLen);
		this.ckAssertReturnValueOK(rv);
		if (jPartLen > 0) {
			outBufP.read(0, out, outOfs, jPartLen);
		}
		this.free(inBufP);
		inBufP = null;
		this.free(outBufP);
		outBufP = null;

		return jPartLen;
	}

	/**
	 * Calls the C_DecryptUpdate function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            Encrypted data
	 * @param inOfs
	 *            Offset in byte array
	 * @param inLen
	 *            Length of ciphertext
	 * @param out
	 *            The plaintext
	 * @param outOfs
	 *            Offset in byte array
	 * @param outLen
	 *            Max length of plaintext
	 * @return plaintext bytes
	 * @throws PKCS11Exception if calling the C_DecryptUpdate function failed
	 */
	public int C_DecryptUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen,
							long directOut, byte[] out, int outOfs, int outLen)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		Pointer inBufP;
		if(directIn!=0){
			inBufP=Pointer.createConstant(directIn+inOfs);
		}else{
			if (inLen > Constants.MAX_STACK_BUFFER_LEN) {
				inBufP = new Memory(inLen);
			} else {
				inBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
			}
			this.getByteArrayRegion(in, inOfs, inLen, inBufP);
		}


		final NativeLong inBufPLen = Functions.jLongToCKULong(inLen);

		// do it
		NativeLong ckPartLen = new NativeLong(outLen);

		Pointer outBufP;
		if(directOut!=0){
			outBufP=Pointer.createConstant(directOut+outOfs);
		}else if (outLen > Constants.MAX_STACK_BUFFER_LEN) {
			outBufP = new Memory(outLen);
		} else {
			outBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
		}
		final NativeLongByReference ckPartLenRef = new NativeLongByReference(
				ckPartLen);

		NativeLong rv = ckpFunctions.C_DecryptUpdate(ckSessionHandle, inBufP,
			inBufPLen, outBufP, ckPartLenRef);

		if (directOut==0&&Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckPartLenRef.getValue()));
		    rv = ckpFunctions.C_DecryptUpdate(ckSessionHandle, inBufP,
	                                        inBufPLen, outBufP, ckPartLenRef);
        }

		ckPartLen = ckPartLenRef.getValue();
		final int jPartLen = (int)Functions.ckUlongTojLong(ckPartLen);
		this.ckAssertReturnValueOK(rv);
		if (directOut==0&&jPartLen > 0) {
			outBufP.read(0, out, outOfs, jPartLen);
		}
		if(directIn==0)
			this.free(inBufP);
		inBufP = null;
		if(directOut==0)
			this.free(outBufP);
		outBufP = null;

		return jPartLen;
	}

	/**
	 * Calls the C_DecryptFinal function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param out - the last part of the plaintext
	 * @param outOfs - offset in byte array
	 * @param outLen - max length of last part
	 * @return length of last part
	 * @throws PKCS11Exception if calling the C_DecryptFinal function failed
	 */
	public int C_DecryptFinal(long hSession, long direct, byte[] out,int outOfs, int outLen)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckLastPartLen = new NativeLong(outLen);
		Pointer outBufP;
		if(direct!=0){
			outBufP=Pointer.createConstant(direct+ outOfs);
		}else{
			outBufP=new Memory(Math.max(outLen, Constants.MAX_STACK_BUFFER_LEN));
		}
		final NativeLongByReference ckLastPartLenRef = new NativeLongByReference(ckLastPartLen);
		NativeLong rv = ckpFunctions.C_DecryptFinal(ckSessionHandle,outBufP, ckLastPartLenRef);

		if (direct==0&&Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckLastPartLenRef.getValue()));
            rv = ckpFunctions.C_DecryptFinal(ckSessionHandle,
                    outBufP, ckLastPartLenRef);
        }


		final int jLastPartLen = (int)Functions.ckUlongTojLong(ckLastPartLenRef.getValue());
		this.ckAssertReturnValueOK(rv);

		// Same rule as in C_EncryptFinal: direct output is neither copied into out nor wiped.
		if (direct==0&&jLastPartLen > 0)
			outBufP.read(0, out, outOfs, jLastPartLen);
		if(direct==0)
			this.free(outBufP);
		return jLastPartLen;
	}

	/**
	 * Calls the C_DigestInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The digesting mechanism
	 * @throws PKCS11Exception
	 *             if calling the C_DigestInit function failed
	 */
	public void C_DigestInit(long hSession, CK_MECHANISM pMechanism)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		CK_MECHANISM ckMechanism =  pMechanism;
		log.debug("mechanism:"+ckMechanism+";hex:"+Long.toHexString(ckMechanism.getMechanism()));
		NativeLong rv = ckpFunctions.C_DigestInit(ckSessionHandle,ckMechanism);
		ckMechanism = null;
		this.ckAssertReturnValueOK(rv);
	}


	/**
	 * Calls the C_DigestInit and C_Digest functions.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            the digesting mechanism
	 * @param in
	 *            The plaintext
	 * @param inOfs
	 *            Offset in the plaintext array
	 * @param inLen
	 *            length of plaintext bytes to use
	 * @param digest
	 *            Result
	 * @param digestOfs
	 *            Offset in the result array
	 * @param digestLen
	 *            Length of allowed data in the result array
	 * @return Length of the digest
	 * @throws PKCS11Exception
	 *             if calling the C_Digest function failed
	 */
	public int C_DigestSingle(long hSession, CK_MECHANISM pMechanism, byte[] in, int inOfs, int inLen,
						byte[] digest, int digestOfs, int digestLen)  throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle =  Functions.jLongToCKULong(hSession);

		CK_MECHANISM ckMechanism =  pMechanism;
		log.debug("mechanism:"+ckMechanism+";hex:"+Long.toHexString(ckMechanism.getMechanism()));

		// The init result is checked only after the parameter wipe, so the wipe happens on failure
		// too.
		NativeLong rv = ckpFunctions.C_DigestInit(ckSessionHandle,ckMechanism);

		// The parameter memory of the caller's mechanism is wiped right after C_DigestInit,
		// whether or not the init succeeded. Any further use of that CK_MECHANISM sees a zeroed
		// parameter.
		if(ckMechanism.pParameter!=null){
			this.free(ckMechanism.pParameter);
		}
		ckMechanism=null;

		this.ckAssertReturnValueOK(rv);

		Pointer inBufP;
		if (inLen > Constants.MAX_STACK_BUFFER_LEN) {
			inBufP = new Memory(inLen);
		} else {
			inBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
		}
		inBufP.write(0, in, inOfs, inLen);

		final NativeLong inBufPLen = Functions.jLongToCKULong(inLen);

		NativeLong ckDigestLen = new NativeLong(digestLen);

		Pointer outBufP;
		// The digest output buffer is at least 64 bytes and is larger only when the caller allows
		// more.
		if (digestLen > MAX_DIGEST_LEN) {
			outBufP = new Memory(digestLen);
		} else {
			outBufP = new Memory(MAX_DIGEST_LEN);
		}
		final NativeLongByReference ckDigestLength = new NativeLongByReference(ckDigestLen);
		rv = ckpFunctions.C_Digest(ckSessionHandle, inBufP,
				inBufPLen, outBufP, ckDigestLength);

		if (Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			outBufP = new Memory(Functions.ckUlongTojLong(ckDigestLength.getValue()));
		    rv = ckpFunctions.C_Digest(ckSessionHandle, inBufP,
		            inBufPLen, outBufP, ckDigestLength);
		}

		ckDigestLen = ckDigestLength.getValue();
		final int jDigestLen = (int)Functions.ckUlongTojLong(ckDigestLen);
		this.ckAssertReturnValueOK(rv);

		if (jDigestLen > 0) {
			outBufP.read(0, digest, digestOfs, jDigestLen);
		}
		this.free(inBufP);
		inBufP = null;

		this.free(outBufP);

		outBufP = null;

		return jDigestLen;
	}

	/**
	 * Calls the C_DigestUpdate function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            The plaintext
	 * @param inOfs
	 *            Offset in the plaintext array
	 * @param inLen
	 *            length of plaintext bytes to use
	 * @throws PKCS11Exception
	 *             if calling the C_DigestUpdate function failed
	 */
	public void C_DigestUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen)
			throws PKCS11Exception {
		Pointer inBufP = null;
		try{
			final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
			final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

			// if directIn is not 0, use directIn and ignore the other parameters
			if(directIn!=0){
				final NativeLong rv = ckpFunctions.C_DigestUpdate(ckSessionHandle,
						Pointer.createConstant(directIn), Functions.jLongToCKULong(inLen));
				this.ckAssertReturnValueOK(rv);
				return;
			}
			NativeLong ckInLen;
			// Inputs up to 4096 bytes use one 4096-byte buffer and one native call. Larger inputs
			// use a buffer of min(65536, inLen) bytes and are fed in chunks. For example, 150000
			// bytes go as 65536, 65536 and 18928.
			if (inLen <= Constants.MAX_STACK_BUFFER_LEN) {
				ckInLen = Functions.jLongToCKULong(Constants.MAX_STACK_BUFFER_LEN);
				inBufP = new Memory(Constants.MAX_STACK_BUFFER_LEN);
			} else {
				// larger input: buffer of up to 64 kB, fed in chunks
				ckInLen = Functions.jLongToCKULong(Math.min(Constants.MAX_HEAP_BUFFER_LEN, inLen));
				inBufP = new Memory(Functions.ckUlongTojLong(ckInLen));
			}


			NativeLong rv;
			int offset = inOfs;
			int remainingDataLen = inLen;

			// Each chunk is a separate C_DigestUpdate call. A failing chunk throws immediately,
			// and the finally block still wipes the buffer. An inLen of zero makes no native call
			// at all.
			while (remainingDataLen > 0) {
				final int copyLen = Math.min((int)Functions.ckUlongTojLong(ckInLen),
						remainingDataLen);
				this.getByteArrayRegion(in, offset, copyLen, inBufP);
				rv = ckpFunctions.C_DigestUpdate(ckSessionHandle, inBufP,Functions.jLongToCKULong(copyLen));
				this.ckAssertReturnValueOK(rv);
				remainingDataLen -= copyLen;
				offset += copyLen;
			}

		}finally{
			// Runs on both the normal and the exceptional path. inBufP is null when directIn was
			// used, and free ignores null.
			this.free(inBufP);
		}

	}

	/**
	 * Calls the C_DigestKey function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param hKey
	 *            Secret key handle
	 * @throws PKCS11Exception
	 *             if calling the C_DigestKey function failed
	 */
	public void C_DigestKey(long hSession, long hKey) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckKeyHandle = Functions.jLongToCKULong(hKey);
		final NativeLong rv = ckpFunctions.C_DigestKey(ckSessionHandle,ckKeyHandle);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_DigestFinal function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pDigest
	 *            Result
	 * @param digestOfs
	 *            Offset in the result array
	 * @param digestLen
	 *            Length of allowed data in the result array
	 * @return Length of the digest
	 * @throws PKCS11Exception
	 *             if calling the C_DigestFinal function failed
	 */
	public int C_DigestFinal(long hSession, byte[] pDigest, int digestOfs, int digestLen)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		// The result buffer is fixed at MAX_DIGEST_LEN (64) bytes. The capacity offered to the
		// module is min(64, digestLen). For example, digestLen 32 offers 32, and digestLen 100
		// offers 64.
		final Pointer digestBufP = new Memory(MAX_DIGEST_LEN);

		NativeLong ckDigestLength = Functions.jLongToCKULong(Math.min(MAX_DIGEST_LEN, digestLen));
		final NativeLongByReference ckDigestLengthRef = new NativeLongByReference(ckDigestLength);
		final NativeLong rv = ckpFunctions.C_DigestFinal(ckSessionHandle, digestBufP,ckDigestLengthRef);
		this.ckAssertReturnValueOK(rv);
		ckDigestLength = ckDigestLengthRef.getValue();

		// Only the length the module reports is copied, into pDigest starting at digestOfs.
		this.setByteArrayRegion(pDigest, digestOfs, (int)Functions.ckUlongTojLong(ckDigestLength), digestBufP);

		return (int)Functions.ckUlongTojLong(ckDigestLength);
	}

	/**
	 * Calls the C_SignInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The signature mechanism
	 * @param hKey
	 *            Signing key handle
	 * @throws PKCS11Exception
	 *             if calling the C_SignInit function failed
	 */
	public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
		// The handles are wrapped directly in NativeLong, the same conversion the other methods
		// reach through Functions.
		final NativeLong ckSessionHandle = new NativeLong(hSession);
		CK_MECHANISM ckMechanism = pMechanism;
		final NativeLong ckKeyHandle = new NativeLong(hKey);


		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong rv = ckpFunctions.C_SignInit(ckSessionHandle,ckMechanism, ckKeyHandle);
		ckMechanism=null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_Sign function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pData
	 *            The input data to sign
	 * @return the signature.
	 * @throws PKCS11Exception
	 *             if calling the C_Sign function failed
	 */
	public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
		final NativeLong ckSessionHandle = new NativeLong(hSession);
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		Pointer ckpData = new Memory(pData.length);
		ckpData.write(0, pData, 0, pData.length);
		final NativeLong ckDataLength = new NativeLong(pData.length);

		// get signature length
		NativeLong ckSignatureLength = new NativeLong(0);
		final NativeLongByReference ckSignatureLengthRef = new NativeLongByReference(ckSignatureLength);
		NativeLong rv = ckpFunctions.C_Sign(ckSessionHandle,
												ckpData, ckDataLength, null,
												ckSignatureLengthRef);
		this.ckAssertReturnValueOK(rv);

		ckSignatureLength = ckSignatureLengthRef.getValue();
		Pointer ckpSignature = new Memory(Functions.ckUlongTojLong(ckSignatureLength));
		rv = ckpFunctions.C_Sign(ckSessionHandle, ckpData,
								 ckDataLength, ckpSignature,
								 ckSignatureLengthRef);
		ckSignatureLength = ckSignatureLengthRef.getValue();
		// The length is reread after the second call because the module may report a shorter final
		// signature than its first estimate.
		final byte[] jSignature = ckpSignature.getByteArray(0, (int)Functions.ckUlongTojLong(ckSignatureLength));

		this.free(ckpData);
		ckpData = null;

		this.free(ckpSignature);
		ckpSignature = null;

		this.ckAssertReturnValueOK(rv);
		return jSignature;
	}

	/**
	 * Calls the C_SignUpdate function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            The input data to sign
	 * @param inOfs
	 *            Offset in input data
	 * @param inLen
	 *            The length of the input data to sign
	 * @throws PKCS11Exception
	 *             if calling the C_SignUpdate function failed
	 */
	public void C_SignUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen) throws PKCS11Exception {
		NativeLong ckSessionHandle= new NativeLong(hSession);

		Pointer bufP=new Memory(Constants.MAX_STACK_BUFFER_LEN);

		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		NativeLong bufLen;

		NativeLong rv;
		ckSessionHandle=Functions.jLongToCKULong(hSession);
		// if directIn is not 0, use directIn and ignore the other parameters
		if(directIn!=0){
			rv=ckpFunctions.C_SignUpdate(ckSessionHandle, Pointer.createConstant(directIn), new NativeLong(inLen));
			this.ckAssertReturnValueOK(rv);
			return;
		}

		// Same chunking as C_DigestUpdate: 4096 bytes for small inputs, otherwise min(65536,
		// inLen) per call. The data is split across several C_SignUpdate calls, which the module
		// joins into one signature operation.
		if (inLen <= Constants.MAX_STACK_BUFFER_LEN) {
			bufLen = new NativeLong(Constants.MAX_STACK_BUFFER_LEN);
			bufP = new Memory(Functions.ckUlongTojLong(bufLen));
		} else {
			// larger input: buffer of up to 64 kB, fed in chunks
			bufLen = new NativeLong(Math.min(Constants.MAX_HEAP_BUFFER_LEN, inLen));
			bufP = new Memory(Functions.ckUlongTojLong(bufLen));
		}
		int remainingDataLen = inLen;
		int offset = inOfs;
		while (remainingDataLen > 0) {
			final int copyLen = Math.min((int)Functions.ckUlongTojLong(bufLen),
					remainingDataLen);
			bufP.write(0, in, offset, copyLen);
			rv = ckpFunctions.C_SignUpdate(ckSessionHandle, bufP, new NativeLong(copyLen));
			this.ckAssertReturnValueOK(rv);
			remainingDataLen -= copyLen;
			offset += copyLen;
		}
		this.free(bufP);
	}

	/**
	 * Calls the C_SignFinal function.
	 *
	 * @param expectedLen
	 *            length of expected signature, or (negative) maximum if not fixed length
	 * @param hSession
	 *            The session's handle
	 * @return the signature.
	 * @throws PKCS11Exception
	 *             if calling the C_SignFinal function failed
	 */
	public byte[] C_SignFinal(long hSession, int expectedLen) throws PKCS11Exception {
		final NativeLong ckSessionHandle = new NativeLong(hSession);
		byte[] jSignature = null;

		Pointer bufP=new Memory(Constants.MAX_STACK_BUFFER_LEN);

		NativeLong ckSignatureLength=new NativeLong (Constants.MAX_STACK_BUFFER_LEN);
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		// The capacity starts at 4096 and is lowered to expectedLen only when 0 < expectedLen <
		// 4096. For example, expectedLen 256 offers 256, while 0, a negative value or 8192 keeps
		// 4096.
		if (expectedLen > 0 && expectedLen < Functions.ckUlongTojLong(ckSignatureLength)) {
			ckSignatureLength.setValue(expectedLen);
		}
		final NativeLongByReference ckSignatureLengthRef = new NativeLongByReference(ckSignatureLength);
		NativeLong rv= ckpFunctions.C_SignFinal(ckSessionHandle, bufP, ckSignatureLengthRef);
		// On 336 (CKR_BUFFER_TOO_SMALL), the first buffer is wiped, and a buffer of the reported
		// size replaces it for one retry.
		if (Functions.ckUlongTojLong(rv) == 336L) { // CKR_BUFFER_TOO_SMALL
			this.free(bufP);
			bufP = null;
            bufP = new Memory(Functions.ckUlongTojLong(ckSignatureLengthRef.getValue()));
		    rv= ckpFunctions.C_SignFinal(ckSessionHandle, bufP, ckSignatureLengthRef);
        }

		this.ckAssertReturnValueOK(rv);
		ckSignatureLength = ckSignatureLengthRef.getValue();
		// Only the reported signature length is returned, not the full buffer.
		jSignature = bufP.getByteArray(0, (int)Functions.ckUlongTojLong(ckSignatureLength));

		return jSignature;
	}

	/**
	 * Calls the C_SignRecoverInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The signature mechanism
	 * @param hKey
	 *            Signing key handle
	 * @throws PKCS11Exception
	 *             if calling the C_SignRecoverInit function failed
	 */
	public void C_SignRecoverInit(long hSession, CK_MECHANISM pMechanism,long hKey) throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_SignRecover function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            The input data to sign
	 * @param inOfs
	 *            Offset in the input array
	 * @param inLen
	 *            Length of data
	 * @param out
	 *            Signature
	 * @param outOufs
	 * 			Offset in byte array
	 * @param outLen
	 * 			Max length of signature
	 * @return Length of signature bytes
	 * @throws PKCS11Exception
	 *             if calling the C_SignRecover function failed
	 */
	public int C_SignRecover(long hSession, byte[] in, int inOfs,int inLen, byte[] out, int outOufs, int outLen)
			throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_VerifyInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The signature mechanism
	 * @param hKey
	 *            Verification key handle
	 * @throws PKCS11Exception
	 *             if calling the C_VerifyInit function failed
	 */
	public void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
		CK_MECHANISM ckMechanism=  pMechanism;
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong ckKeyHandle = Functions.jLongToCKULong(hKey);
		final NativeLong rv = ckpFunctions.C_VerifyInit(ckSessionHandle,ckMechanism,ckKeyHandle);
		ckMechanism = null;
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_Verify function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pData
	 *            The input data
	 * @param pSignature
	 *            the signature to verify
	 * @throws PKCS11Exception
	 *             if calling the C_Verify function failed
	 */
	public void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		final NativeLong ckDataLength = Functions.jLongToCKULong(pData.length);
		Pointer ckpData = new Memory(Functions.ckUlongTojLong(ckDataLength));
		ckpData.write(0, pData, 0, (int)Functions.ckUlongTojLong(ckDataLength));

		final NativeLong ckSignatureLength = Functions.jLongToCKULong(pSignature.length);
		Pointer ckpSignature = new Memory(Functions.ckUlongTojLong(ckSignatureLength));
		ckpSignature.write(0, pSignature, 0, (int)Functions.ckUlongTojLong(ckSignatureLength));
		NativeLong rv;
		try{
			// As in C_CreateObject, a Java-side exception becomes -1, and the buffers are still
			// wiped before the assert throws.
			rv = ckpFunctions.C_Verify(ckSessionHandle,
											 ckpData, ckDataLength, ckpSignature,
											 ckSignatureLength);
		}catch(Exception e){
			rv = new NativeLong(-1);
			e.printStackTrace();
		}

		this.free(ckpData);
		ckpData = null;
		this.free(ckpSignature);
		ckpSignature = null;

		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Calls the C_VerifyUpdate function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            The input data
	 * @param inOfs
	 *            Offset in input array
	 * @param inLen
	 *            Length of input data
	 * @throws PKCS11Exception
	 *             if calling the C_VerifyUpdate function failed
	 */
	public void C_VerifyUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen) throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		// if directIn is not 0, use directIn and ignore the other parameters
		if(directIn!=0){
			final NativeLong rv = ckpFunctions.C_VerifyUpdate(ckSessionHandle,
					Pointer.createConstant(directIn), new NativeLong(inLen));
			this.ckAssertReturnValueOK(rv);
			return;
		}
		NativeLong bufLen;
		Pointer bufP;
		// Same chunking rule as C_SignUpdate and C_DigestUpdate. A failing chunk throws before the
		// buffer is wiped.
		if (inLen <= Constants.MAX_STACK_BUFFER_LEN) {
			bufLen = new NativeLong(Constants.MAX_STACK_BUFFER_LEN);
			bufP = new Memory(Functions.ckUlongTojLong(bufLen));
		} else {
			// larger input: buffer of up to 64 kB, fed in chunks
			bufLen = new NativeLong(Math.min(Constants.MAX_HEAP_BUFFER_LEN, inLen));
			bufP = new Memory(Functions.ckUlongTojLong(bufLen));
		}
		int remainingDataLen = inLen;
		int offset = inOfs;

		NativeLong rv;
		while (remainingDataLen > 0) {
			final int copyLen = Math.min((int)Functions.ckUlongTojLong(bufLen),
					remainingDataLen);
			bufP.write(0, in, offset, copyLen);
			rv = ckpFunctions.C_VerifyUpdate(ckSessionHandle, bufP,
												   new NativeLong(copyLen));
			this.ckAssertReturnValueOK(rv);
			remainingDataLen -= copyLen;
			offset += copyLen;
		}

		this.free(bufP);
	}

	/**
	 * Calls the C_VerifyFinal function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pSignature
	 *            The signature to verify
	 * @throws PKCS11Exception
	 *             if calling the C_VerifyFinal function failed
	 */
	public void C_VerifyFinal(long hSession, byte[] pSignature)  throws PKCS11Exception {

		Pointer ckpSignature = null;
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		ckpSignature = new Memory(pSignature.length);
		ckpSignature.write(0, pSignature, 0, pSignature.length);
		final NativeLong ckSignatureLength = new NativeLong(pSignature.length);

		NativeLong rv = ckpFunctions.C_VerifyFinal(ckSessionHandle,	ckpSignature, ckSignatureLength);
		// A failed verification throws here, before the signature copy is wiped.
		this.ckAssertReturnValueOK(rv);

		this.free(ckpSignature);
	}

	/**
	 * Calls the C_VerifyRecoverInit function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The verification mechanism
	 * @param hKey
	 *            Verification key handle
	 * @throws PKCS11Exception
	 *             if calling the C_VerifyRecoverInit function failed
	 */
	public void C_VerifyRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_VerifyRecover function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param in
	 *            Signature
	 * @param inOfs
	 *            Offset in byte array
	 * @param inLen
	 *            Length of the signature
	 * @param out
	 *            Result
	 * @param outOufs
	 *            Offset
	 * @param outLen
	 *            Maximum
	 * @return Length of result
	 * @throws PKCS11Exception
	 *             if calling the C_VerifyRecover function failed
	 */
	public int C_VerifyRecover(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOufs,int outLen) throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_GenerateKey function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The key generation mechanism
	 * @param pTemplate
	 *            The new key's template
	 * @return the new key's handle
	 * @throws PKCS11Exception
	 *             if calling the C_GenerateKey function failed
	 */
	public long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		CK_ATTRIBUTE[] ckpAttributes = null;

		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);

		CK_MECHANISM ckMechanism= pMechanism;

		ckpAttributes = Functions.jAttributeArrayToCKAttributeArray(pTemplate);
		final NativeLong ckAttributesLength = new NativeLong(ckpAttributes.length);
		final NativeLongByReference ckKeyHandleRef = new NativeLongByReference();
		// The key handle is read before the return code is checked and is returned only on
		// success.
		final NativeLong rv = ckpFunctions.C_GenerateKey(ckSessionHandle, ckMechanism, ckpAttributes, ckAttributesLength,ckKeyHandleRef);

		final NativeLong ckKeyHandle = ckKeyHandleRef.getValue();
		final long jKeyHandle = Functions.ckUlongTojLong(ckKeyHandle);

		ckMechanism = null;
		this.ckAssertReturnValueOK(rv);
		return jKeyHandle;
	}

	/**
	 * Calls the C_GenerateKeyPair function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The key generation mechanism
	 * @param pPublicKeyTemplate
	 *            The new public key's template
	 * @param pPrivateKeyTemplate
	 *            The new private key's template
	 * @return an array containing public and private key handle
	 * @throws PKCS11Exception
	 *             if calling the C_GenerateKeyPair function failed
	 */
	public long[] C_GenerateKeyPair(long hSession,
			CK_MECHANISM pMechanism,
			CK_ATTRIBUTE[] pPublicKeyTemplate,
			CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {
		log.debug(Arrays.toString(pPublicKeyTemplate));
		log.debug(Arrays.toString(pPrivateKeyTemplate));

		final NativeLongByReference ckpPublicKeyHandleRef = new NativeLongByReference();
		final NativeLongByReference ckpPrivateKeyHandleRef = new NativeLongByReference();
		// Index 0 holds the public key handle and index 1 the private key handle.
		final long[] jKeyHandles = new long[2];

		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();

		final CK_ATTRIBUTE[] ckpPublicKeyAttributes = Functions.jAttributeArrayToCKAttributeArray(pPublicKeyTemplate);


		final CK_ATTRIBUTE[] ckpPrivateKeyAttributes = Functions.jAttributeArrayToCKAttributeArray(pPrivateKeyTemplate);

		final NativeLong ckPublicKeyAttributesLength = Functions.jLongToCKULong(ckpPublicKeyAttributes.length);
		final NativeLong ckPrivateKeyAttributesLength = Functions.jLongToCKULong(ckpPrivateKeyAttributes.length);
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		CK_MECHANISM ckMechanism = pMechanism;
		final NativeLong rv = ckpFunctions.C_GenerateKeyPair(ckSessionHandle,ckMechanism,ckpPublicKeyAttributes,ckPublicKeyAttributesLength,
				                      ckpPrivateKeyAttributes, ckPrivateKeyAttributesLength, ckpPublicKeyHandleRef,ckpPrivateKeyHandleRef);

		this.ckAssertReturnValueOK(rv);
		final long publicId = Functions.ckUlongTojLong(ckpPublicKeyHandleRef.getValue());
		final long privateId = Functions.ckUlongTojLong(ckpPrivateKeyHandleRef.getValue());
		jKeyHandles[0] = publicId ;
		jKeyHandles[1] = privateId;
		ckMechanism = null;

		return jKeyHandles;
	}

	/**
	 * Calls the C_WrapKey function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The wrapping mechanism
	 * @param hWrappingKey
	 *            Wrapping (public) key's handle
	 * @param hKey
	 *            Key's handle
	 * @return encrypted key bytes
	 * @throws PKCS11Exception
	 *             if calling the C_WrapKey function failed
	 */
	public byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism,
			long hWrappingKey, long hKey) throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_UnwrapKey function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The mechanism to be used for unwrapping
	 * @param hUnwrappingKey
	 *            The handle of the unwrapping key
	 * @param pWrappedKey
	 *            The wrapped key byte array
	 * @param pTemplate
	 *            The new key's template
	 * @return the handle of the new key
	 * @throws PKCS11Exception
	 *             if calling the C_UnwrapKey function failed
	 */
	public long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism,
			long hUnwrappingKey, byte[] pWrappedKey,
			CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_DeriveKey function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pMechanism
	 *            The mechanism to be used for key derivation
	 * @param hBaseKey
	 *            The handle of the base key
	 * @param pTemplate
	 *            The new key's template
	 * @return the handle of the new key
	 * @throws PKCS11Exception
	 *             if calling the C_DeriveKey function failed
	 */
	public long C_DeriveKey(long hSession, CK_MECHANISM pMechanism,
			long hBaseKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls the C_SeedRandom function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param pSeed
	 *            The seed bytes
	 * @throws PKCS11Exception
	 *             if calling the C_SeedRandom function failed
	 */
	public void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception {
		Pointer ckpSeed = null;
		try {
			final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
			final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
			final NativeLong ckSeedLength = Functions.jLongToCKULong(pSeed.length);
			// The seed is copied into a new native block. The release step then copies that block
			// back into pSeed, and the finally block wipes it.
			ckpSeed = this.getByteArrayElements(pSeed, true);
			final NativeLong rv = ckpFunctions.C_SeedRandom(ckSessionHandle,ckpSeed, ckSeedLength);
			this.ckAssertReturnValueOK(rv);
			this.releaseByteArrayElements(pSeed, ckpSeed, 0);
		} finally {
			this.free(ckpSeed);
		}
	}

	/**
	 * Calls the C_GenerateRandom function.
	 *
	 * @param hSession
	 *            The session's handle
	 * @param randomData
	 *            array to be filled with random data
	 * @throws PKCS11Exception
	 *             if calling the C_GenerateRandom function failed
	 */
	public void C_GenerateRandom(long hSession, byte[] randomData)
			throws PKCS11Exception {
		final CK_FUNCTION_LIST ckpFunctions = this.getFunctionList();
		final NativeLong ckSessionHandle = Functions.jLongToCKULong(hSession);
		final NativeLong randomBufLength = Functions.jLongToCKULong(randomData.length);
		// The native buffer is not pre-filled. After the call its contents are copied into
		// randomData before the return code is checked, so randomData is overwritten even when an
		// exception follows.
		final Pointer randomBufP = this.getByteArrayElements(randomData, false);
		final NativeLong rv = ckpFunctions.C_GenerateRandom(ckSessionHandle, randomBufP,randomBufLength);
		this.releaseByteArrayElements(randomData, randomBufP, 0);
		this.ckAssertReturnValueOK(rv);
	}

	/**
	 * Returns a human readable string representation. Useful for debugging purposes.
	 *
	 * @return human readable string representation
	 */
	@Override
	public String toString() {
		return "Module name: "+this.pkcs11Module;
	}

	/**
	 * Class destructor. Releases the native library.
	 */
	@Override
	public void finalize() throws Throwable {
		// Disposes the native library when this object is collected. Instances held in moduleMap
		// stay reachable, so their libraries stay loaded for the life of the class.
		disconnect();
	}


	/*
	 * private helpers *
	 */

	private void ckAssertReturnValue(NativeLong rv, long ckrValue)
			throws PKCS11Exception {
		final long ret = Functions.ckUlongTojLong(rv);
		// Besides 0, the single code ckrValue is also accepted as success. Any other code throws
		// PKCS11Exception carrying that code.
		if ((ret != 0L) && (ret != ckrValue)) {
			throw new PKCS11Exception(ret);
		}
	}

	private void ckAssertReturnValueOK(NativeLong rv) throws PKCS11Exception {
		final long ret = Functions.ckUlongTojLong(rv);
		// Any nonzero return code becomes a PKCS11Exception carrying that code.
		if (ret != 0L) {
			throw new PKCS11Exception(ret);
		}
	}

	/**
	 * Every override locks on the instance, so two threads can never be inside these calls on the
	 * same object at the same time. getInstance makes this wrapper unless the initialize arguments
	 * set CKF_OS_LOCKING_OK.
	 */
	static class SynchronizedPKCS11 extends PKCS11 {
		SynchronizedPKCS11(String pkcs11ModulePath,String[] paths,String functionListName)
				throws IOException {
			super(pkcs11ModulePath,paths,functionListName);
		}

        @Override
		synchronized void C_Initialize(Object pInitArgs) throws PKCS11Exception {
			super.C_Initialize(pInitArgs);
		}

        @Override
		public synchronized void C_Finalize(Object pReserved) throws PKCS11Exception {
			super.C_Finalize(pReserved);
		}

        @Override
		public synchronized CK_INFO C_GetInfo() throws PKCS11Exception {
			return super.C_GetInfo();
		}

        @Override
		public synchronized long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
			return super.C_GetSlotList(tokenPresent);
		}

        @Override
		public synchronized CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
			return super.C_GetSlotInfo(slotID);
		}

        @Override
		public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
			return super.C_GetTokenInfo(slotID);
		}

        @Override
		public synchronized long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
			return super.C_GetMechanismList(slotID);
		}

        @Override
		public synchronized CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
			return super.C_GetMechanismInfo(slotID, type);
		}

        @Override
		public synchronized void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception {
			super.C_InitToken(slotID, pPin, pLabel);
		}

        @Override
		public synchronized void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception {
			super.C_InitPIN(hSession, pPin);
		}

        @Override
		public synchronized void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws PKCS11Exception {
			super.C_SetPIN(hSession, pOldPin, pNewPin);
		}

        @Override
		public synchronized long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY Notify) throws PKCS11Exception {
			return super.C_OpenSession(slotID, flags, pApplication, Notify);
		}

        @Override
		public synchronized void C_CloseSession(long hSession) throws PKCS11Exception {
			super.C_CloseSession(hSession);
		}

        @Override
		public synchronized void C_CloseAllSessions(long slotID) throws PKCS11Exception {
			super.C_CloseAllSessions(slotID);
		}

        @Override
		public synchronized CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
			return super.C_GetSessionInfo(hSession);
		}

        @Override
		public synchronized byte[] C_GetOperationState(long hSession) throws PKCS11Exception {
			return super.C_GetOperationState(hSession);
		}

        @Override
		public synchronized void C_SetOperationState(long hSession, byte[] pOperationState, long hEncryptionKey, long hAuthenticationKey)
				throws PKCS11Exception {
			super.C_SetOperationState(hSession, pOperationState, hEncryptionKey, hAuthenticationKey);
		}

        @Override
		public synchronized void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception {
			super.C_Login(hSession, userType, pPin);
		}

        @Override
		public synchronized void C_Logout(long hSession) throws PKCS11Exception {
			super.C_Logout(hSession);
		}

        @Override
		public synchronized long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			return super.C_CreateObject(hSession, pTemplate);
		}

        @Override
		public synchronized long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			return super.C_CopyObject(hSession, hObject, pTemplate);
		}

        @Override
		public synchronized void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
			super.C_DestroyObject(hSession, hObject);
		}

        @Override
		public synchronized long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception {
			return super.C_GetObjectSize(hSession, hObject);
		}

        @Override
		public synchronized void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			super.C_GetAttributeValue(hSession, hObject, pTemplate);
		}

        @Override
		public synchronized void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			super.C_SetAttributeValue(hSession, hObject, pTemplate);
		}

        @Override
		public synchronized void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			super.C_FindObjectsInit(hSession, pTemplate);
		}

        @Override
		public synchronized long[] C_FindObjects(long hSession,	long ulMaxObjectCount) throws PKCS11Exception {
			return super.C_FindObjects(hSession, ulMaxObjectCount);
		}

        @Override
		public synchronized void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
			super.C_FindObjectsFinal(hSession);
		}

        @Override
		public synchronized void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
			super.C_EncryptInit(hSession, pMechanism, hKey);
		}

        @Override
		public synchronized int C_Encrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen) throws PKCS11Exception {
			return super.C_Encrypt(hSession, in, inOfs, inLen, out, outOfs, outLen);
		}

        @Override
		public synchronized int C_EncryptUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen, long directOut, byte[] out, int outOfs, int outLen)
				throws PKCS11Exception {
			return super.C_EncryptUpdate(hSession, directIn, in, inOfs, inLen, directOut, out, outOfs, outLen);
		}

        @Override
		public synchronized int C_EncryptFinal(long hSession, long directOut, byte[] out, int outOfs, int outLen)
				throws PKCS11Exception {
			return super.C_EncryptFinal(hSession, directOut, out, outOfs, outLen);
		}

        @Override
		public synchronized void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
			super.C_DecryptInit(hSession, pMechanism, hKey);
		}

        @Override
		public synchronized int C_Decrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen) throws PKCS11Exception {
			return super.C_Decrypt(hSession, in, inOfs, inLen, out, outOfs, outLen);
		}

        @Override
		public synchronized int C_DecryptUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen, long directOut, byte[] out, int outOfs, int outLen)
				throws PKCS11Exception {
			return super.C_DecryptUpdate(hSession, directIn, in, inOfs, inLen, directOut, out, outOfs, outLen);
		}

        @Override
		public synchronized int C_DecryptFinal(long hSession, long directOut, byte[] out, int outOfs, int outLen)
				throws PKCS11Exception {
			return super.C_DecryptFinal(hSession, directOut, out, outOfs, outLen);
		}

        @Override
		public synchronized void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception {
			super.C_DigestInit(hSession, pMechanism);
		}

        @Override
		public synchronized int C_DigestSingle(long hSession, CK_MECHANISM pMechanism, byte[] in, int inOfs, int inLen, byte[] digest, int digestOfs, int digestLen)
				throws PKCS11Exception {
			return super.C_DigestSingle(hSession, pMechanism, in, inOfs, inLen, digest, digestOfs, digestLen);
		}

        @Override
		public synchronized void C_DigestUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen) throws PKCS11Exception
		{
			super.C_DigestUpdate(hSession, directIn, in, inOfs, inLen);
		}

        @Override
		public synchronized void C_DigestKey(long hSession, long hKey) throws PKCS11Exception {
			super.C_DigestKey(hSession, hKey);
		}

        @Override
		public synchronized int C_DigestFinal(long hSession, byte[] pDigest, int digestOfs, int digestLen)
				throws PKCS11Exception {
			return super.C_DigestFinal(hSession, pDigest, digestOfs, digestLen);
		}

        @Override
		public synchronized void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
			super.C_SignInit(hSession, pMechanism, hKey);
		}

        @Override
		public synchronized byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
			return super.C_Sign(hSession, pData);
		}

        @Override
		public synchronized void C_SignUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen)
				throws PKCS11Exception {
			super.C_SignUpdate(hSession, directIn, in, inOfs, inLen);
		}

        @Override
		public synchronized byte[] C_SignFinal(long hSession, int expectedLen)
				throws PKCS11Exception {
			return super.C_SignFinal(hSession, expectedLen);
		}

        @Override
		public synchronized void C_SignRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey)
				throws PKCS11Exception {
			super.C_SignRecoverInit(hSession, pMechanism, hKey);
		}

        @Override
		public synchronized int C_SignRecover(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOufs, int outLen)
				throws PKCS11Exception {
			return super.C_SignRecover(hSession, in, inOfs, inLen, out, outOufs, outLen);
		}

        @Override
		public synchronized void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
			super.C_VerifyInit(hSession, pMechanism, hKey);
		}

        @Override
		public synchronized void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception {
			super.C_Verify(hSession, pData, pSignature);
		}

        @Override
		public synchronized void C_VerifyUpdate(long hSession, long directIn, byte[] in, int inOfs, int inLen)
				throws PKCS11Exception {
			super.C_VerifyUpdate(hSession, directIn, in, inOfs, inLen);
		}

        @Override
		public synchronized void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception {
			super.C_VerifyFinal(hSession, pSignature);
		}

        @Override
		public synchronized void C_VerifyRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey)
				throws PKCS11Exception {
			super.C_VerifyRecoverInit(hSession, pMechanism, hKey);
		}

        @Override
		public synchronized int C_VerifyRecover(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOufs, int outLen)
				throws PKCS11Exception {
			return super.C_VerifyRecover(hSession, in, inOfs, inLen, out, outOufs, outLen);
		}

        @Override
		public synchronized long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			return super.C_GenerateKey(hSession, pMechanism, pTemplate);
		}

        @Override
		public synchronized long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism,CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {
			return super.C_GenerateKeyPair(hSession, pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate);
		}

        @Override
		public synchronized byte[] C_WrapKey(long hSession,	CK_MECHANISM pMechanism, long hWrappingKey, long hKey) throws PKCS11Exception {
			return super.C_WrapKey(hSession, pMechanism, hWrappingKey, hKey);
		}

        @Override
		public synchronized long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long hUnwrappingKey,
							byte[] pWrappedKey,	CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			return super.C_UnwrapKey(hSession, pMechanism, hUnwrappingKey, pWrappedKey, pTemplate);
		}

        @Override
		public synchronized long C_DeriveKey(long hSession, CK_MECHANISM pMechanism,long hBaseKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
			return super.C_DeriveKey(hSession, pMechanism, hBaseKey, pTemplate);
		}

        @Override
		public synchronized void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception {
			super.C_SeedRandom(hSession, pSeed);
		}

        @Override
		public synchronized void C_GenerateRandom(long hSession, byte[] randomData)
				throws PKCS11Exception {
			super.C_GenerateRandom(hSession, randomData);
		}
	}

	/**
	 * Holds the loaded library together with the function table read from it. Both are fixed once
	 * connect succeeds.
	 */
	static class ModuleData {
		final NativeLibrary hModule;
		final CK_FUNCTION_LIST ckFunctionList;
		Object applicationMutexHandler;

		ModuleData(NativeLibrary hModule, CK_FUNCTION_LIST ckFunctionList, Object applicationMutexHandler) {
			this.hModule = hModule;
			this.ckFunctionList = ckFunctionList;
			this.applicationMutexHandler = applicationMutexHandler;
		}
	}

	/**
	 * Returns the entry for the module.
	 *
	 * @return the module entry addresses
	 * @throws java.lang.NullPointerException if the PKCS#11 lib is not connected
	 */
	public CK_FUNCTION_LIST getFunctionList() {
		final ModuleData data = pNativeData;

		// The function list is set once in connect. Null here means no usable table was obtained,
		// so every wrapper fails immediately instead of calling through it.
		if (data.ckFunctionList == null) {
			log.error("failed getting module entry, CK_FUNCTION_LIST is null");
			throw new NullPointerException("CK_FUNCTION_LIST is null");
		} else {
			return pNativeData.ckFunctionList;
		}
	}

	/* helper functions for memory management */
	private final void free(Object p) {
		this.free(p, -1);
	}

	/**
	 * Releasing here means wiping, not freeing. Memory and Structure values are cleared
	 * completely. A bare Pointer or ByReference is cleared only for size bytes. Any other type,
	 * including null, is ignored. The native block behind a Memory is reclaimed by JNA when the
	 * Java object is collected, not by this method.
	 */
	private final void free(Object p, long size) {
		/*
		 * Wipe out the native memory of a value as soon as it is no longer
		 * needed, so that data or keys do not linger there.
		 */
		if (size < 1) {
			// The one-argument overload passes -1, which becomes 1, so a bare Pointer or
			// ByReference gets only its first byte zeroed.
			size = 1;
		}

		if (p instanceof Memory) {
			((Memory) p).clear();
		} else if (p instanceof Structure) {
			((Structure) p).clear();
		} else if (p instanceof Pointer) {
			((Pointer) p).clear(size);
		} else if (p instanceof ByReference) {
			((ByReference) p).getPointer().clear(size);
		}
	}

	/**
	 * Each element is wiped and then set to null in place. A null array throws
	 * NullPointerException.
	 */
	private <T> void free(T[] p) {
		for (int i = 0; i < p.length; i++) {
			this.free(p[i]);
			p[i] = null;
		}
	}

	/* Additional interface for Pointer */
	private void getByteArrayRegion(byte[] array, int start, int length, Pointer bufPointer){
		// Copies length bytes from array, starting at start, to the beginning of the native
		// buffer. The buffer must hold at least length bytes.
		bufPointer.write(0, array, start, length);
	}

	/**
	 * Allocates a native block the size of the array. Its contents are copied in only when isCopy
	 * is true, otherwise the block starts unfilled.
	 */
	private Pointer getByteArrayElements(byte[] array, boolean isCopy) {
		final Memory pointer = new Memory(array.length);
		if (isCopy) {
			this.getByteArrayRegion(array, 0, array.length, pointer);
		}
		return pointer;
	}

	private void setByteArrayRegion(byte[] array, int start, int length, Pointer bufPointer){
		// Copies length bytes from the start of the native buffer into array at start.
		bufPointer.read(0, array, start, length);
	}

	/**
	 * mode is ignored. The whole array length is always copied back from the native block.
	 */
	private void releaseByteArrayElements(byte[] array, Pointer elems, int mode){
		this.setByteArrayRegion(array, 0, array.length, elems);
	}
}
