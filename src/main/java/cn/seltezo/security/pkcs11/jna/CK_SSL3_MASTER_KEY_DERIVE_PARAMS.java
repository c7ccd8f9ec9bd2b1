package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * The nested random-data structure (client random, server random) is laid out in place.
 */
public class CK_SSL3_MASTER_KEY_DERIVE_PARAMS extends ObrenorStructure {
	public Pointer pClientRandom;
	/**
	 * Each length field must equal the byte count behind the pointer before it.
	 */
	public NativeLong ulClientRandomLen;
	public Pointer pServerRandom;
	public NativeLong ulServerRandomLen;
	public Pointer pVersion;
}
