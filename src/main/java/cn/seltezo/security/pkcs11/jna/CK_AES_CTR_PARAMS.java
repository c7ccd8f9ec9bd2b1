/*
 * AES counter-mode mechanism parameters: counter bit width and 16-byte counter block.
 */
package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

public class CK_AES_CTR_PARAMS extends ObrenorStructure {
	public NativeLong ulCounterBits;
	public byte[] cb = new byte[16];
}
