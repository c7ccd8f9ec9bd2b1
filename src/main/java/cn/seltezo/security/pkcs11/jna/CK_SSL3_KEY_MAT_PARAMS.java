package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * The nested random-data structure (client random, server random) is laid out in place.
 */
public class CK_SSL3_KEY_MAT_PARAMS extends ObrenorStructure {
	public NativeLong ulMacSizeInBits;
	public NativeLong ulKeySizeInBits;
	public NativeLong ulIVSizeInBits;
	/**
	 * A single CK_BBOOL byte; Functions.jBooleanToCKBBool gives the 1 or 0 to store here.
	 */
	public byte bIsExport;
	public Pointer pClientRandom;
	public NativeLong ulClientRandomLen;
	public Pointer pServerRandom;
	public NativeLong ulServerRandomLen;
	public Pointer pReturnedKeyMaterial;
}
