/*
 * ECDH derivation parameters: KDF code, then shared and public data, each length before its
 * pointer.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class CK_ECDH1_DERIVE_PARAMS extends ObrenorStructure {
	public NativeLong kdf;
	public NativeLong ulSharedDataLen;
	public Pointer pSharedData;
	public NativeLong ulPublicDataLen;
	public Pointer pPublicData;
}
