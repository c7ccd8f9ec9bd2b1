/*
 * Packs a mechanism code and an optional parameter block into the native mechanism layout. Each
 * constructor picks how the block is supplied. A byte array is copied into newly allocated native
 * memory, and a BigInteger takes the same path through P11Util.getMagnitude. A parameter structure
 * is referenced by its own native address and size, and a Long is placed in a native long held by
 * reference. getMechanism reads the code back as a Java long.
 */
package cn.seltezo.security.pkcs11.jna;

import cn.seltezo.security.pkcs11.P11Util;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.math.BigInteger;

/**
 * Mirrors the PKCS#11 mechanism struct; field order here is the native layout, since
 * ObrenorStructure takes fields in declaration order.
 */
public class CK_MECHANISM extends ObrenorStructure {
	public NativeLong mechanism;
	/**
	 * Address of the parameter block, or null when there is none; ulParameterLen gives its size in
	 * bytes.
	 */
	public Pointer pParameter;
	public NativeLong ulParameterLen;

	public CK_MECHANISM() {
	}

	public CK_MECHANISM(long mechanism) {
		this.mechanism = Functions.jLongToCKULong(mechanism);
	}

	/**
	 * A null array yields a null pointer with length 0. Otherwise the bytes are copied, so later
	 * changes to the Java array do not reach the native copy.
	 */
	public CK_MECHANISM(long mechanism, byte[] pParameter) {
		this.mechanism = new NativeLong(mechanism);
		if (pParameter != null) {
			this.pParameter = new Memory(pParameter.length);
			this.pParameter.write(0, pParameter, 0, pParameter.length);
			this.ulParameterLen = new NativeLong(pParameter.length);
		} else {
			this.pParameter = null;
			this.ulParameterLen = new NativeLong(0);
		}
	}

	public CK_MECHANISM(long mechanism, BigInteger b) {
		this(mechanism, P11Util.getMagnitude(b));
	}

	/**
	 * This and the other structure constructors store only the address of the given structure's
	 * memory, not a copy, so the native side reads whatever that memory holds when the mechanism
	 * is used.
	 */
	public CK_MECHANISM(long mechanism, CK_VERSION version) {
		this.mechanism = new NativeLong(mechanism);
		this.pParameter = version.getPointer();
		this.ulParameterLen = new NativeLong(version.size());
	}

	public CK_MECHANISM(long mechanism, CK_SSL3_MASTER_KEY_DERIVE_PARAMS params) {
		this.mechanism = new NativeLong(mechanism);
		this.pParameter = params.getPointer();
		this.ulParameterLen = new NativeLong(params.size());
	}

	public CK_MECHANISM(long mechanism, CK_SSL3_KEY_MAT_PARAMS params) {
		this.mechanism = new NativeLong(mechanism);
		this.pParameter = params.getPointer();
		this.ulParameterLen = new NativeLong(params.size());
	}

	public CK_MECHANISM(long mechanism, CK_TLS_PRF_PARAMS params) {
		this.mechanism = new NativeLong(mechanism);
		this.pParameter = params.getPointer();
		this.ulParameterLen = new NativeLong(params.size());
	}

	public CK_MECHANISM(long mechanism, CK_ECDH1_DERIVE_PARAMS params) {
		this.mechanism = new NativeLong(mechanism);
		this.pParameter = params.getPointer();
		this.ulParameterLen = new NativeLong(params.size());
	}

	public CK_MECHANISM(long mechanism, CK_AES_CTR_PARAMS params) {
		this.mechanism = new NativeLong(mechanism);
		this.pParameter = params.getPointer();
		this.ulParameterLen = new NativeLong(params.size());
	}

    /**
     * The length is the platform's native long width in bytes, e.g. 8 on a 64-bit Linux JVM; a
     * null Long throws at longValue.
     */
    public CK_MECHANISM(long mechanism, Long params) {
        this.mechanism = new NativeLong(mechanism);
        NativeLongByReference nlongRef = new NativeLongByReference(new NativeLong(params.longValue()));
        this.pParameter = nlongRef.getPointer();
        this.ulParameterLen = new NativeLong(NativeLong.SIZE);
    }

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Constants.INDENT).append("mechanism: ").append(this.mechanism).append(Constants.NEWLINE)
				.append(Constants.INDENT).append("pParameter: ").append(this.pParameter).append(Constants.NEWLINE)
				.append(Constants.INDENT).append("ulParameterLen: ").append(this.ulParameterLen);
		return buffer.toString();
	}

	/**
	 * Returns the stored code as a Java long through Functions.ckUlongTojLong.
	 */
	public long getMechanism() {
		return Functions.ckUlongTojLong(mechanism);
	}
}
