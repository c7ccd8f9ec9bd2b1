/*
 * Mirrors the module's native function table so JNA can read it, and gives package callers a
 * wrapper for the entry points they call. read() fills the fields by offset in declaration order,
 * so the field sequence and the chosen alignment together must reproduce the native layout
 * exactly. Each wrapper passes native-typed arguments (NativeLong handles and lengths, Pointers,
 * by-reference outputs, structures the module fills) to invoke, which resolves the stored address
 * into a JNA Function, calls it and hands back the raw CK_RV unchecked. Results other than the
 * CK_RV come back only through the reference and structure arguments.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Function;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * The module's function table: the version, then the 68 standard entry points in the order the
 * PKCS#11 header gives them. The table is read from the module's memory when constructed; each
 * method calls the entry point of the same name and returns its CK_RV.
 */
public class CK_FUNCTION_LIST extends ObrenorStructure {
	/**
	 * Must stay first: its size sets where C_Initialize starts, and every later offset follows
	 * from that.
	 */
	public CK_VERSION version;
	/**
	 * One address per field, in header order through C_WaitForSlotEvent; adding, dropping or
	 * moving a field shifts every later offset, so a wrapper would then call a different entry
	 * point.
	 */
	public Pointer C_Initialize;
	public Pointer C_Finalize;
	public Pointer C_GetInfo;
	public Pointer C_GetFunctionList;
	public Pointer C_GetSlotList;
	public Pointer C_GetSlotInfo;
	public Pointer C_GetTokenInfo;
	public Pointer C_GetMechanismList;
	public Pointer C_GetMechanismInfo;
	public Pointer C_InitToken;
	public Pointer C_InitPIN;
	public Pointer C_SetPIN;
	public Pointer C_OpenSession;
	public Pointer C_CloseSession;
	public Pointer C_CloseAllSessions;
	public Pointer C_GetSessionInfo;
	public Pointer C_GetOperationState;
	public Pointer C_SetOperationState;
	public Pointer C_Login;
	public Pointer C_Logout;
	public Pointer C_CreateObject;
	public Pointer C_CopyObject;
	public Pointer C_DestroyObject;
	public Pointer C_GetObjectSize;
	public Pointer C_GetAttributeValue;
	public Pointer C_SetAttributeValue;
	public Pointer C_FindObjectsInit;
	public Pointer C_FindObjects;
	public Pointer C_FindObjectsFinal;
	public Pointer C_EncryptInit;
	public Pointer C_Encrypt;
	public Pointer C_EncryptUpdate;
	public Pointer C_EncryptFinal;
	public Pointer C_DecryptInit;
	public Pointer C_Decrypt;
	public Pointer C_DecryptUpdate;
	public Pointer C_DecryptFinal;
	public Pointer C_DigestInit;
	public Pointer C_Digest;
	public Pointer C_DigestUpdate;
	public Pointer C_DigestKey;
	public Pointer C_DigestFinal;
	public Pointer C_SignInit;
	public Pointer C_Sign;
	public Pointer C_SignUpdate;
	public Pointer C_SignFinal;
	public Pointer C_SignRecoverInit;
	public Pointer C_SignRecover;
	public Pointer C_VerifyInit;
	public Pointer C_Verify;
	public Pointer C_VerifyUpdate;
	public Pointer C_VerifyFinal;
	public Pointer C_VerifyRecoverInit;
	public Pointer C_VerifyRecover;
	public Pointer C_DigestEncryptUpdate;
	public Pointer C_DecryptDigestUpdate;
	public Pointer C_SignEncryptUpdate;
	public Pointer C_DecryptVerifyUpdate;
	public Pointer C_GenerateKey;
	public Pointer C_GenerateKeyPair;
	public Pointer C_WrapKey;
	public Pointer C_UnwrapKey;
	public Pointer C_DeriveKey;
	public Pointer C_SeedRandom;
	public Pointer C_GenerateRandom;
	public Pointer C_GetFunctionStatus;
	public Pointer C_CancelFunction;
	public Pointer C_WaitForSlotEvent;

	/**
	 * Packed layout, as the Windows headers declare it (pragma pack 1).
	 */
	public CK_FUNCTION_LIST(Pointer p) {
		// Packed: if CK_VERSION keeps the standard two bytes, C_Initialize sits at offset 2 and,
		// with 8-byte pointers, C_WaitForSlotEvent at 2 + 67 * 8 = 538.
		this(p, ALIGN_NONE);
	}

	/**
	 * alignType picks another layout for modules built without packing; p must point at a live
	 * table, since read() copies from it right away.
	 */
	public CK_FUNCTION_LIST(Pointer p, int alignType) {
		super(p, alignType);
		// The fields are a snapshot: a later change to the native table is seen only after another
		// read().
		read();
	}

	/**
	 * An empty attribute array is passed as a null pointer, since JNA cannot pass an empty
	 * structure array.
	 */
	private static NativeLong invoke(Pointer function, Object... args) {
		// Rewrites the varargs array in place, which each wrapper creates anew per call; only the
		// array argument changes, and the count argument passes through as given.
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof CK_ATTRIBUTE[] && ((CK_ATTRIBUTE[]) args[i]).length == 0) {
				args[i] = null;
			}
		}
		// getFunction uses JNA's default C calling convention; asking for NativeLong reads the
		// result as a C long, the width CK_ULONG has where it is declared unsigned long. A result
		// of 0 is CKR_OK.
		return (NativeLong) Function.getFunction(function).invoke(NativeLong.class, args);
	}

	/**
	 * JNA writes a Structure argument to native memory before the call and reads it back after; a
	 * null pInitArgs goes out as a null pointer.
	 */
	NativeLong C_Initialize(CK_C_INITIALIZE_ARGS pInitArgs) {
		return invoke(this.C_Initialize, pInitArgs);
	}

	NativeLong C_Finalize(Pointer pReserved) {
		return invoke(this.C_Finalize, pReserved);
	}

	/**
	 * The module fills pInfo; its fields are valid in Java only because JNA reads the struct back
	 * after the call.
	 */
	NativeLong C_GetInfo(CK_INFO pInfo) {
		return invoke(this.C_GetInfo, pInfo);
	}

	/**
	 * tokenPresent is a CK_BBOOL byte. A null pSlotList asks only for the count in pulCount; on a
	 * second call the array must hold that many entries, or CKR_BUFFER_TOO_SMALL returns.
	 */
	NativeLong C_GetSlotList(byte tokenPresent, NativeLong[] pSlotList, NativeLongByReference pulCount) {
		return invoke(this.C_GetSlotList, tokenPresent, pSlotList, pulCount);
	}

	NativeLong C_GetSlotInfo(NativeLong slotID, CK_SLOT_INFO pInfo) {
		return invoke(this.C_GetSlotInfo, slotID, pInfo);
	}

	NativeLong C_GetTokenInfo(NativeLong slotID, CK_TOKEN_INFO pInfo) {
		return invoke(this.C_GetTokenInfo, slotID, pInfo);
	}

	/**
	 * Same two-step sizing as C_GetSlotList: a null array for the count, then an array of that
	 * size to fill.
	 */
	NativeLong C_GetMechanismList(NativeLong slotID, NativeLong[] pMechanismList, NativeLongByReference pulCount) {
		return invoke(this.C_GetMechanismList, slotID, pMechanismList, pulCount);
	}

	NativeLong C_GetMechanismInfo(NativeLong slotID, NativeLong type, CK_MECHANISM_INFO pInfo) {
		return invoke(this.C_GetMechanismInfo, slotID, type, pInfo);
	}

	/**
	 * PINs are not NUL-terminated, so ulPinLen carries the length; pLabel must point to the
	 * 32-byte blank-padded label the standard fixes.
	 */
	NativeLong C_InitToken(NativeLong slotID, Pointer pPin, NativeLong ulPinLen, Pointer pLabel) {
		return invoke(this.C_InitToken, slotID, pPin, ulPinLen, pLabel);
	}

	NativeLong C_InitPIN(NativeLong hSession, Pointer pPin, NativeLong ulPinLen) {
		return invoke(this.C_InitPIN, hSession, pPin, ulPinLen);
	}

	NativeLong C_SetPIN(NativeLong hSession, Pointer pOldPin, NativeLong ulOldLen, Pointer pNewPin, NativeLong ulNewLen) {
		return invoke(this.C_SetPIN, hSession, pOldPin, ulOldLen, pNewPin, ulNewLen);
	}

	/**
	 * The new session handle comes back through phSession; notify may be null when no callback is
	 * wanted.
	 */
	NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, CK_NOTIFY notify, NativeLongByReference phSession) {
		return invoke(this.C_OpenSession, slotID, flags, pApplication, notify, phSession);
	}

	NativeLong C_CloseSession(NativeLong hSession) {
		return invoke(this.C_CloseSession, hSession);
	}

	NativeLong C_CloseAllSessions(NativeLong slotID) {
		return invoke(this.C_CloseAllSessions, slotID);
	}

	NativeLong C_GetSessionInfo(NativeLong hSession, CK_SESSION_INFO pInfo) {
		return invoke(this.C_GetSessionInfo, hSession, pInfo);
	}

	/**
	 * A null pOperationState asks only for the state length, as with the other length-returning
	 * calls.
	 */
	NativeLong C_GetOperationState(NativeLong hSession, Pointer pOperationState, NativeLongByReference pulOperationStateLen) {
		return invoke(this.C_GetOperationState, hSession, pOperationState, pulOperationStateLen);
	}

	/**
	 * Key handles may be 0 when the saved state needs no encryption or authentication key.
	 */
	NativeLong C_SetOperationState(NativeLong hSession, Pointer pOperationState, NativeLong ulOperationStateLen, NativeLong hEncryptionKey, NativeLong hAuthenticationKey) {
		return invoke(this.C_SetOperationState, hSession, pOperationState, ulOperationStateLen, hEncryptionKey, hAuthenticationKey);
	}

	NativeLong C_Login(NativeLong hSession, NativeLong userType, Pointer pPin, NativeLong ulPinLen) {
		return invoke(this.C_Login, hSession, userType, pPin, ulPinLen);
	}

	NativeLong C_Logout(NativeLong hSession) {
		return invoke(this.C_Logout, hSession);
	}

	/**
	 * ulCount must equal the template length; an empty template reaches the module as a null
	 * pointer. The new object's handle comes back through phObject.
	 */
	NativeLong C_CreateObject(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount, NativeLongByReference phObject) {
		return invoke(this.C_CreateObject, hSession, pTemplate, ulCount, phObject);
	}

	NativeLong C_CopyObject(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount, NativeLongByReference phNewObject) {
		return invoke(this.C_CopyObject, hSession, hObject, pTemplate, ulCount, phNewObject);
	}

	NativeLong C_DestroyObject(NativeLong hSession, NativeLong hObject) {
		return invoke(this.C_DestroyObject, hSession, hObject);
	}

	NativeLong C_GetObjectSize(NativeLong hSession, NativeLong hObject, NativeLongByReference pulSize) {
		return invoke(this.C_GetObjectSize, hSession, hObject, pulSize);
	}

	/**
	 * For each attribute with a null pValue the module writes the needed length into ulValueLen;
	 * JNA reads the structs back, so a second call with buffers of those lengths gets the values.
	 */
	NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount) {
		return invoke(this.C_GetAttributeValue, hSession, hObject, pTemplate, ulCount);
	}

	NativeLong C_SetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount) {
		return invoke(this.C_SetAttributeValue, hSession, hObject, pTemplate, ulCount);
	}

	/**
	 * A search keeps the session busy: FindObjectsInit, then FindObjects as often as needed, then
	 * FindObjectsFinal before any other operation on that session.
	 */
	NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount) {
		return invoke(this.C_FindObjectsInit, hSession, pTemplate, ulCount);
	}

	/**
	 * phObject needs at least ulMaxObjectCount entries; with a 10-entry array, 10 as the maximum
	 * and a returned count of 3, the search is exhausted.
	 */
	NativeLong C_FindObjects(NativeLong hSession, NativeLong[] phObject, NativeLong ulMaxObjectCount, NativeLongByReference pulObjectCount) {
		return invoke(this.C_FindObjects, hSession, phObject, ulMaxObjectCount, pulObjectCount);
	}

	NativeLong C_FindObjectsFinal(NativeLong hSession) {
		return invoke(this.C_FindObjectsFinal, hSession);
	}

	/**
	 * Starts an operation bound to this session; it stays active until a single-part call or the
	 * final part ends it, or an error does.
	 */
	NativeLong C_EncryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey) {
		return invoke(this.C_EncryptInit, hSession, pMechanism, hKey);
	}

	/**
	 * A null pEncryptedData stores only the needed length; a buffer too small gets
	 * CKR_BUFFER_TOO_SMALL with that length. Neither ends the operation, so the caller can retry.
	 */
	NativeLong C_Encrypt(NativeLong hSession, Pointer pData, NativeLong ulDataLen, Pointer pEncryptedData, NativeLongByReference pulEncryptedDataLen) {
		return invoke(this.C_Encrypt, hSession, pData, ulDataLen, pEncryptedData, pulEncryptedDataLen);
	}

	NativeLong C_EncryptUpdate(NativeLong hSession, Pointer pPart, NativeLong ulPartLen, Pointer pEncryptedPart, NativeLongByReference pulEncryptedPartLen) {
		return invoke(this.C_EncryptUpdate, hSession, pPart, ulPartLen, pEncryptedPart, pulEncryptedPartLen);
	}

	NativeLong C_EncryptFinal(NativeLong hSession, Pointer pLastEncryptedPart, NativeLongByReference pulLastEncryptedPartLen) {
		return invoke(this.C_EncryptFinal, hSession, pLastEncryptedPart, pulLastEncryptedPartLen);
	}

	NativeLong C_DecryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey) {
		return invoke(this.C_DecryptInit, hSession, pMechanism, hKey);
	}

	/**
	 * Same length rules as C_Encrypt: query with a null pData, then decrypt into a buffer of the
	 * reported size.
	 */
	NativeLong C_Decrypt(NativeLong hSession, Pointer pEncryptedData, NativeLong ulEncryptedDataLen, Pointer pData, NativeLongByReference pulDataLen) {
		return invoke(this.C_Decrypt, hSession, pEncryptedData, ulEncryptedDataLen, pData, pulDataLen);
	}

	NativeLong C_DecryptUpdate(NativeLong hSession, Pointer pEncryptedPart, NativeLong ulEncryptedPartLen, Pointer pPart, NativeLongByReference pulPartLen) {
		return invoke(this.C_DecryptUpdate, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, pulPartLen);
	}

	NativeLong C_DecryptFinal(NativeLong hSession, Pointer pLastPart, NativeLongByReference pulLastPartLen) {
		return invoke(this.C_DecryptFinal, hSession, pLastPart, pulLastPartLen);
	}

	NativeLong C_DigestInit(NativeLong hSession, CK_MECHANISM pMechanism) {
		return invoke(this.C_DigestInit, hSession, pMechanism);
	}

	NativeLong C_Digest(NativeLong hSession, Pointer pData, NativeLong ulDataLen, Pointer pDigest, NativeLongByReference pulDigestLen) {
		return invoke(this.C_Digest, hSession, pData, ulDataLen, pDigest, pulDigestLen);
	}

	NativeLong C_DigestUpdate(NativeLong hSession, Pointer pPart, NativeLong ulPartLen) {
		return invoke(this.C_DigestUpdate, hSession, pPart, ulPartLen);
	}

	/**
	 * Folds the value of the key hKey into the running digest, so the key bytes need not leave the
	 * token.
	 */
	NativeLong C_DigestKey(NativeLong hSession, NativeLong hKey) {
		return invoke(this.C_DigestKey, hSession, hKey);
	}

	NativeLong C_DigestFinal(NativeLong hSession, Pointer pDigest, NativeLongByReference pulDigestLen) {
		return invoke(this.C_DigestFinal, hSession, pDigest, pulDigestLen);
	}

	NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey) {
		return invoke(this.C_SignInit, hSession, pMechanism, hKey);
	}

	NativeLong C_Sign(NativeLong hSession, Pointer pData, NativeLong ulDataLen, Pointer pSignature, NativeLongByReference pulSignatureLen) {
		return invoke(this.C_Sign, hSession, pData, ulDataLen, pSignature, pulSignatureLen);
	}

	NativeLong C_SignUpdate(NativeLong hSession, Pointer pPart, NativeLong ulPartLen) {
		return invoke(this.C_SignUpdate, hSession, pPart, ulPartLen);
	}

	NativeLong C_SignFinal(NativeLong hSession, Pointer pSignature, NativeLongByReference pulSignatureLen) {
		return invoke(this.C_SignFinal, hSession, pSignature, pulSignatureLen);
	}

	NativeLong C_VerifyInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey) {
		return invoke(this.C_VerifyInit, hSession, pMechanism, hKey);
	}

	/**
	 * A bad signature is reported as a CK_RV such as CKR_SIGNATURE_INVALID, not as a Java
	 * exception.
	 */
	NativeLong C_Verify(NativeLong hSession, Pointer pData, NativeLong ulDataLen, Pointer pSignature, NativeLong ulSignatureLen) {
		return invoke(this.C_Verify, hSession, pData, ulDataLen, pSignature, ulSignatureLen);
	}

	NativeLong C_VerifyUpdate(NativeLong hSession, Pointer pPart, NativeLong ulPartLen) {
		return invoke(this.C_VerifyUpdate, hSession, pPart, ulPartLen);
	}

	NativeLong C_VerifyFinal(NativeLong hSession, Pointer pSignature, NativeLong ulSignatureLen) {
		return invoke(this.C_VerifyFinal, hSession, pSignature, ulSignatureLen);
	}

	NativeLong C_GenerateKey(NativeLong hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount, NativeLongByReference phKey) {
		return invoke(this.C_GenerateKey, hSession, pMechanism, pTemplate, ulCount, phKey);
	}

	/**
	 * Each template carries its own count, and an empty one turns into a null pointer in invoke;
	 * both new key handles come back by reference.
	 */
	NativeLong C_GenerateKeyPair(NativeLong hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate, NativeLong ulPublicKeyAttributeCount, CK_ATTRIBUTE[] pPrivateKeyTemplate, NativeLong ulPrivateKeyAttributeCount, NativeLongByReference phPublicKey, NativeLongByReference phPrivateKey) {
		return invoke(this.C_GenerateKeyPair, hSession, pMechanism, pPublicKeyTemplate, ulPublicKeyAttributeCount, pPrivateKeyTemplate, ulPrivateKeyAttributeCount, phPublicKey, phPrivateKey);
	}

	NativeLong C_SeedRandom(NativeLong hSession, Pointer pSeed, NativeLong ulSeedLen) {
		return invoke(this.C_SeedRandom, hSession, pSeed, ulSeedLen);
	}

	/**
	 * RandomData must point to at least ulRandomLen writable bytes; the module fills them in
	 * place.
	 */
	NativeLong C_GenerateRandom(NativeLong hSession, Pointer RandomData, NativeLong ulRandomLen) {
		return invoke(this.C_GenerateRandom, hSession, RandomData, ulRandomLen);
	}
}
