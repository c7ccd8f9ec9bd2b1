/*
 * Implements SM2 public-key encryption and decryption as a JCE CipherSpi backed by a PKCS#11
 * token, with extra public methods shaped like javax.crypto.Cipher's. Init converts the key to a
 * token key and starts C_EncryptInit or C_DecryptInit on a session. Updates only buffer bytes, and
 * doFinal sends the whole buffer in one C_Encrypt or C_Decrypt call. On encrypt, the token's raw
 * output (x, y, a 32-byte value, then data) is re-encoded as a DER SEQUENCE; on decrypt, that DER
 * form is parsed back into the raw layout before the call. The fields session, initialized, mode
 * and buffer hold one operation. doFinal clears them and releases the session, so each doFinal
 * needs a fresh init.
 */
package cn.seltezo.security.pkcs11;

import cn.seltezo.security.pkcs11.jna.CK_MECHANISM;
import cn.seltezo.security.pkcs11.jna.PKCS11;
import cn.seltezo.security.pkcs11.jna.PKCS11Exception;
import cn.seltezo.security.util.DerInputStream;
import cn.seltezo.security.util.DerOutputStream;
import cn.seltezo.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SM2 cipher implementation class.
 *
 * All data is buffered internally and then processed at the end
 * in a single-part operation.
 *
 */
final class P11SM2Cipher extends CipherSpi {
	/**
	 * Used only to log the session taken in openSession.
	 */
	private static final Log log = LogFactory.getLog("TopP11-P11SM2Cipher");
    private final static int PAD_NONE           = 5; // NoPadding

    // token instance
    private final Token token;

    // algorithm name
    private String algorithm;

    // mechanism id
    private final long mechanism;

    // associated session, if any
    private Session session;

    // key, if init() was called
    private P11Key p11Key;

    // flag indicating whether an operation is initialized
    private boolean initialized;

    // flag indicating encrypt or decrypt mode
    private int mode;

    // buffer for the data
    private ByteArrayOutputStream buffer;

    // block size
    private final int blockSize;

    // padding in use, e.g. PAD_NONE
    private int paddingType = PAD_NONE;
    /**
     * Shared empty result: engineUpdate produces no output because everything is held until
     * doFinal, and doFinal() passes it as empty input.
     */
    private final static byte[] B0 = new byte[0];

    /**
     * Set only by getInstance(String, Provider) and returned by getProvider; it stays null for
     * ciphers made any other way.
     */
    @Deprecated
	private Provider provider;

    /**
     * The token's PKCS#11 interface, taken from the token once here; every C_* call in this class
     * goes through it.
     */
    private PKCS11 p11;
	// mode constant for public key encryption
	private final static int MODE_ENCRYPT = 1;

	// mode constant for private key decryption
	private final static int MODE_DECRYPT = 2;

    /**
     * The algorithm argument is not kept, and the name is fixed to SM2. A session is taken at
     * construction so the first init can use it; a PKCS11Exception while getting it propagates out
     * of the constructor.
     */
    public P11SM2Cipher(Token token, String algorithm, long mechanism)
            throws PKCS11Exception {
    	this.p11 = token.p11;
        this.session = null;
        this.mechanism = mechanism;
        this.blockSize = 0;
        this.token = token;
        this.algorithm = "SM2";
        // blockSize is always 0, so this always picks NoPadding, the only value engineSetPadding
        // accepts.
        String paddingMode = (blockSize == 0 ? "NoPadding" : "PKCS5Padding");
        try {
            engineSetPadding(paddingMode);
        } catch (NoSuchPaddingException e) {
            // should never happen
            throw new ProviderException(e);
        }
        openSession();
    }

    /**
     * Only Cipher.ENCRYPT_MODE (1) and DECRYPT_MODE (2) equal the mode constants; any other opmode
     * makes initialize throw AssertionError. Token errors during key conversion or while starting
     * the operation reach the caller as InvalidKeyException.
     */
    @SuppressWarnings("resource")
	private void implInit(int opmode, Key key) throws InvalidKeyException {
    	try {
    		// This must run before mode and buffer change, because it finishes the previous
    		// operation with the previous mode and its buffered bytes.
    		cancelOperation();
    	}  catch (PKCS11Exception e) {
    		throw new RuntimeException(e.getMessage(), e);
    	}
        mode = opmode;
        buffer = new ByteArrayOutputStream();
        try {
        	p11Key = P11SM2KeyFactory.convertKey(token, key, "SM2");
        } catch (PKCS11Exception e) {
            throw new InvalidKeyException(e);
        }

        try{
        	initialize();
        } catch (PKCS11Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    // cleans up if active but failed operation
    private void cancelOperation() throws PKCS11Exception {
    	if (!initialized) {
    		return;
    	}
    	// Cleared before any token call, so even when the ending call fails the cipher is left not
    	// initialized.
    	initialized = false;
    	// Without a session there is no token operation to end.
    	if (session == null) {
			return;
		}
    	try {
    		int bufLen = buffer.size();
    		// The scratch output has room for the token's encrypt output (x, y and hash, 96 bytes,
    		// before the data); a decrypt output is shorter. Its contents are thrown away; only
    		// ending the operation matters.
    		byte[] _tmpOut = new byte[bufLen + 96];
    		switch (mode) {
    		case MODE_ENCRYPT:
    			p11.C_Encrypt(session.id(), buffer.toByteArray(), 0, bufLen, _tmpOut, 0, _tmpOut.length);
    			break;
    		case MODE_DECRYPT:
    			p11.C_Decrypt(session.id(), buffer.toByteArray(), 0, bufLen, _tmpOut, 0, _tmpOut.length);
                break;
    		default:
    			throw new ProviderException("internal error");
    		}
    	} catch (PKCS11Exception e) {
    		// A failed call ends the operation too, as C_Decrypt of the buffered DER form does;
    		// only a too small output leaves it active.
    		if (e.getErrorCode() == 336L) { // CKR_BUFFER_TOO_SMALL
    			throw e;
    		}
    	}
    }

    /**
     * Called first in implDoFinal: a doFinal without a prior init fails here with an unchecked
     * RuntimeException.
     */
    private void ensureInitialized() throws PKCS11Exception {
    	if (!initialized) {
            throw new RuntimeException("Uninitialized cipher");
    	}
    }

    /**
     * Reuses the constructor's session for the first operation. After a doFinal has released it
     * and set session to null, a fresh one is taken from the token. initialized becomes true only
     * after the init call succeeds, so a failed init leaves nothing for cancelOperation to end.
     */
    private void initialize() throws PKCS11Exception  {
    	if (session == null) {
    		session = token.getOpSession();
    	}

    	CK_MECHANISM ckMechanism = new CK_MECHANISM(mechanism);
    	switch (mode) {
		case MODE_ENCRYPT:
			p11.C_EncryptInit(session.id(), ckMechanism, p11Key.keyID);
			break;
		case MODE_DECRYPT:
			p11.C_DecryptInit(session.id(), ckMechanism, p11Key.keyID);
			break;
		default:
			throw new AssertionError("internal error");
		}
    	initialized = true;
    }

    /**
     * Data only collects in buffer and nothing reaches the token until doFinal. Null or empty
     * input is ignored, which lets doFinal variants pass null with length 0. buffer exists only
     * after implInit.
     */
    private void implUpdate(byte[] in, int inOfs, int inLen) {
        if ((inLen == 0) || (in == null)) {
            return;
        }
        buffer.write(in, inOfs, inLen);
    }

	private int implDoFinal(byte[] out, int outOfs, int outLen)
			throws ShortBufferException, PKCS11Exception, BadPaddingException, IllegalBlockSizeException {
    	// The finally block releases this session and clears the field, so every doFinal ends this
    	// cipher's use of it.
    	Session session = this.session;
        try {
            ensureInitialized();
            int n;
            byte[] buf = null;
            switch (mode) {
            case MODE_ENCRYPT:
            	// The token output at outOfs is read as fixed fields: bytes 0-31 x, 32-63 y, 64-95 a
            	// 32-byte value, and 96..n the encrypted data. So n must be at least 96.
            	n = p11.C_Encrypt(session.id(), buffer.toByteArray(), 0, buffer.size(), out, outOfs, outLen);
            	// x and y go in as INTEGERs built with new BigInteger(1, ...), so a set top bit
            	// does not make them negative. The 32-byte value and the data go in as OCTET
            	// STRINGs, and all four are wrapped in one SEQUENCE.
            	DerOutputStream dos = new DerOutputStream();
            	buf = new byte[32];
            	System.arraycopy(out, outOfs, buf, 0, 32);
        		dos.putInteger(new BigInteger(1, buf));
        		Arrays.fill(buf, (byte) 0x00);
            	System.arraycopy(out, outOfs + 32, buf, 0, 32);
        		dos.putInteger(new BigInteger(1, buf));
        		Arrays.fill(buf, (byte) 0x00);
            	System.arraycopy(out, outOfs + 64, buf, 0, 32);
        		dos.putOctetString(buf);
        		// The data length is n minus the 96 fixed bytes; for example, n = 112 gives 16
        		// bytes of encrypted data.
        		buf = new byte[n - 96];
            	System.arraycopy(out, outOfs + 96, buf, 0, n - 96);
        		dos.putOctetString(buf);
        		buf = dos.toByteArray();
        		dos.close();
        		dos = new DerOutputStream();
        		dos.write(DerValue.tag_Sequence, buf);
        		// The raw token output is zeroed before the DER form is copied in at outOfs. The
        		// returned length is the DER length, not n.
        		Arrays.fill(out, outOfs, outOfs + n, (byte) 0x00);
        		buf = dos.toByteArray();
        		// The DER form can be up to 20 bytes longer than n (at most data + 116 against
        		// data + 96), so out needs room beyond n; engineGetOutputSize reports that bound.
        		System.arraycopy(buf, 0, out, outOfs, buf.length);
        		n = buf.length;
        		dos.close();
        		buf = null;
        		break;
            case MODE_DECRYPT:
            	// The buffered input must be the DER form that encryption produces. Its elements
            	// are read by position: x, y, the 32-byte value, then the encrypted data.
            	DerInputStream dis = new DerInputStream(buffer.toByteArray());
            	DerValue[] s_in = dis.getSequence(4);
            	byte[] x = P11Util.trimZeroes(s_in[0].getPositiveBigInteger().toByteArray());
            	byte[] y = P11Util.trimZeroes(s_in[1].getPositiveBigInteger().toByteArray());
            	byte[] hash = s_in[2].getOctetString();
            	byte[] data = s_in[3].getOctetString();
            	// An x or y that does not fit in 32 bytes, or a third element shorter than 32
            	// bytes, is refused; the IOException is handled below.
            	if (x.length > 32 || y.length > 32 || hash.length < 32) {
            		throw new IOException("Invalid SM2 ciphertext encoding");
            	}
            	buf = new byte[96 + data.length];
            	// x and y are right-aligned in their 32-byte fields, so short values get leading
            	// zeros; a 31-byte x is copied to offset 1. Then the first 32 bytes of the third
            	// element and the data at 96 rebuild the raw layout of the token's encrypt output.
            	System.arraycopy(x, 0, buf, 32 - x.length, x.length);
            	System.arraycopy(y, 0, buf, 64 - y.length, y.length);
            	System.arraycopy(hash, 0, buf, 64, 32);
            	System.arraycopy(data, 0, buf, 96, data.length);
            	// The plaintext is written straight into out, and n is its length.
            	n = p11.C_Decrypt(session.id(), buf, 0, buf.length, out, outOfs, outLen);
            	buf = null;
            	break;
			default:
				throw new ProviderException("internal error");
            }
        	return n;
        } catch (PKCS11Exception e) {
            // Token failures in either mode reach the caller as BadPaddingException, with the
            // token error kept as the cause.
            throw (BadPaddingException) new BadPaddingException("doFinal() failed").initCause(e);
        } catch (IOException e) {
			// Refused before C_Decrypt: the token's decrypt operation is still active, so end it.
			try {
				// This must run before the finally block, while initialized and session are still
				// set; otherwise cancelOperation would return at once.
				cancelOperation();
			} catch (PKCS11Exception ended) {
				// cancelOperation already ignores the expected failure; the caller gets the refusal below
			}
			throw new IllegalBlockSizeException(e.getMessage());
		} finally {
            // Every outcome ends the operation. The session goes back to the token and the field
            // is cleared, so the next init takes a new session and each doFinal needs an init
            // first.
            initialized = false;
            token.releaseSession(session);
            this.session = null;
        }
    }

    @Override
	protected void finalize() throws Throwable {
        try {
            // Finishes an operation left active by an init that had no doFinal.
            if (initialized) {
            	cancelOperation();
            }
            // also the session the constructor opened for a cipher never initialized
            closeSession();
        } finally {
            super.finalize();
        }
    }

	/**
	 * Only the constructor calls this, while session is still null. On failure session stays null,
	 * so initialize will try again to get one.
	 */
	private void openSession() throws PKCS11Exception {
		if (this.session != null) {
			token.releaseSession(this.session);
		}
		try {
			session = token.getOpSession();
		} catch (PKCS11Exception e) {
			session = null;
			throw e;
		}
		log.debug("Open session:" + session);
	}

	private void closeSession() throws PKCS11Exception {
		token.releaseSession(session);
	}

	// see JCE spec
    @Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset,
            int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        // The last input joins the buffered data before the single token call.
        implUpdate(input, inputOffset, inputLen);
        // The one-shot doFinal collects its result in a scratch buffer sized for the buffered
        // data. The result is then copied to an array of exactly n bytes.
        byte[] t = new byte[engineGetOutputSize(0)];
        int n;
		try {
			n = implDoFinal(t, 0, t.length);
		} catch (ShortBufferException e) {
			throw new BadPaddingException(e.getMessage());
		} catch (PKCS11Exception e) {
			throw new BadPaddingException(e.getMessage());
		}
        byte[] out = new byte[n];
        System.arraycopy(t, 0, out, 0, n);
        return out;
    }

    // see JCE spec
    @Override
	protected int engineDoFinal(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        implUpdate(input, inputOffset, inputLen);
		try {
			// The token gets all of output after outputOffset as room. Size it with
			// engineGetOutputSize, since encryption writes the longer DER form.
			return implDoFinal(output, outputOffset, output.length - outputOffset);
		} catch (PKCS11Exception e) {
			throw new BadPaddingException(e.getMessage());
		}
    }

    // see JCE spec
    @Override
	protected int engineGetBlockSize() {
        // Always 0, as set in the constructor.
        return blockSize;
    }

    // see JCE spec
    @Override
	protected byte[] engineGetIV() {
    	// No IV is used.
    	return null;
    }

    // see JCE spec
    @Override
	protected int engineGetOutputSize(int inputLen) {
        // Buffered bytes count too. The encrypt output is the DER form implDoFinal writes: x and y
        // as INTEGERs (at most 35 bytes each), the 32-byte value (34 bytes), and the headers of the
        // data's OCTET STRING and of the SEQUENCE (at most 6 bytes each), so at most 116 bytes more
        // than the data. The decrypt output is shorter than its input.
        int n = inputLen + (buffer == null ? 0 : buffer.size());
        return mode == MODE_ENCRYPT ? n + 116 : n;
    }

    // see JCE spec
    @Override
	protected AlgorithmParameters engineGetParameters() {
    	// No parameters are used.
    	return null;
    }

    // see JCE spec
    @Override
	protected void engineInit(int opmode, Key key, SecureRandom sr)
                throws InvalidKeyException {
    	// The SecureRandom is not used.
    	implInit(opmode, key);
    }

    // see JCE spec
    @Override
	@SuppressWarnings("unused")
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom sr)
            		throws InvalidKeyException, InvalidAlgorithmParameterException {
    	// Any parameters are refused; only null passes.
    	if (params != null) {
    		throw new InvalidAlgorithmParameterException("Parameters not supported");
    	}
		implInit(opmode, key);
    }

    // see JCE spec
    @Override
	@SuppressWarnings("unused")
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
    				throws InvalidKeyException, InvalidAlgorithmParameterException  {
    	if (params != null) {
    		throw new InvalidAlgorithmParameterException("Parameters not supported");
    	}
    	implInit(opmode, key);
    }

    // see JCE spec
    @Override
	protected void engineSetPadding(String padding)
                throws NoSuchPaddingException {
        // Only NoPadding, in any letter case, is accepted.
        if (padding.equalsIgnoreCase("NoPadding")) {
            this.paddingType = PAD_NONE;
        } else {
            throw new NoSuchPaddingException("Padding " + padding
                    + " not supported");
        }
    }

    // see JCE spec
    @Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    	// No output appears before doFinal, so the shared empty array is returned.
    	implUpdate(input, inputOffset, inputLen);
    	return B0;
    }

    // see JCE spec
    @Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        // Nothing is written to output, so 0 bytes are reported.
        implUpdate(input, inputOffset, inputLen);
        return 0;
    }

    @Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only ECB, in any letter case, is accepted, and it changes no state.
        if (!mode.equalsIgnoreCase("ECB")) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    @Deprecated
	@SuppressWarnings("resource")
	public static P11SM2Cipher getInstance(Provider provider) throws PKCS11Exception {
		// The provider must be a TopPKCS11Provider, or the cast throws ClassCastException. The
		// mechanism code comes from its configured SM constants. The provider field stays null
		// here, so getProvider returns null for this cipher.
		TopPKCS11Provider topProvider = (TopPKCS11Provider) provider;
		long mechanism = topProvider.config.getSMConstants().CKM_SM2;
		return new P11SM2Cipher(topProvider.getToken(), "SM2", mechanism);
    }

    @Deprecated
	public static P11SM2Cipher getInstance(String transformation, Provider provider) throws PKCS11Exception {
    	// A transformation not starting with SM2 only prints a warning, and the cipher is still
    	// built.
    	if (!transformation.startsWith("SM2")) {
    		System.err.println("transformation must be SM2");
    	}
    	// Each call gets its own cipher: a cipher holds the state of one operation.
    	TopPKCS11Provider topProvider = (TopPKCS11Provider)provider;
    	long mechanism = topProvider.config.getSMConstants().CKM_SM2;
		P11SM2Cipher cipher = new P11SM2Cipher(topProvider.getToken(), "SM2", mechanism);
		cipher.provider = provider;
		return cipher;
    }

	@Deprecated
	public final Provider getProvider() {
		return provider;
	}
    @Deprecated
	public final String getAlgorithm() {
		return "SM2";
	}

    @Deprecated
	public final int getBlockSize() {
		return engineGetBlockSize();
	}

    @Deprecated
	public final int getOutputSize(int inputLen) {
        return engineGetOutputSize(inputLen);
    }

    @Deprecated
	public final byte[] getIV() {
		return engineGetIV();
	}

    @Deprecated
	public final AlgorithmParameters getParameters() {
		return engineGetParameters();
	}
    /**
     * Each init form forwards to the matching engineInit, where the SecureRandom is ignored and
     * non-null parameters are refused.
     */
    @Deprecated
	public final void init(int opmode, Key key) throws InvalidKeyException {
		engineInit(opmode, key, (SecureRandom) null);
	}
    @Deprecated
	public final void init(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}
    @Deprecated
	public final void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, params, (SecureRandom) null);
	}
    @Deprecated
	public final void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, params, random);
	}
    @Deprecated
	public final void init(int opmode, Key key, AlgorithmParameters params) throws InvalidKeyException, InvalidAlgorithmParameterException  {
		init(opmode, key, params, (SecureRandom) null);
	}
    @Deprecated
	public final void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException  {
		engineInit(opmode, key, params, random);
	}
    @Deprecated
	public final void init(int opmode, Certificate certificate) throws InvalidKeyException {
        init(opmode, certificate, (SecureRandom) null);
	}
    /**
     * OID of the key usage extension; it is checked only when the certificate marks it critical.
     */
    @Deprecated
	private static final String KEY_USAGE_EXTENSION_OID = "2.5.29.15";
    @Deprecated
	public final void init(int opmode, Certificate certificate, SecureRandom random) throws InvalidKeyException {
        // Only X.509 certificates whose key usage extension is critical are checked. Encrypting is
        // refused when bit 3 is false and wrapping when bit 2 is false; other modes and
        // certificates pass.
        if (certificate instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate) certificate;
            Set critSet = cert.getCriticalExtensionOIDs();
            if (critSet != null && !critSet.isEmpty()
                    && critSet.contains(KEY_USAGE_EXTENSION_OID)) {
                boolean[] keyUsageInfo = cert.getKeyUsage();
                // keyUsageInfo[2] is for keyEncipherment;
                // keyUsageInfo[3] is for dataEncipherment
                if (keyUsageInfo != null &&
                        ((opmode == Cipher.ENCRYPT_MODE &&
                                keyUsageInfo.length > 3 && keyUsageInfo[3] == false) ||
                              (opmode == Cipher.WRAP_MODE &&
                                keyUsageInfo.length > 2 && keyUsageInfo[2] == false))) {
                    throw new InvalidKeyException("Wrong key usage");
                }
            }
        }
        // A null certificate hands a null key to engineInit.
        PublicKey publicKey = (certificate == null? null : certificate.getPublicKey());
        engineInit(opmode, publicKey, random);
	}
    @Deprecated
	public final byte[] update(byte[] input) {
        // The update methods check their arguments and return null or 0 for empty input without
        // touching the buffer; otherwise the bytes are only buffered.
        if (input == null) {
            throw new IllegalArgumentException("Null input buffer");
        }
        if (input.length == 0) {
            return null;
        }
        return engineUpdate(input, 0, input.length);
	}
    @Deprecated
	public final byte[] update(byte[] input, int inputOffset, int inputLen) {
        if (((input == null) || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset)) || (inputLen < 0))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        if (inputLen == 0) {
            return null;
        }
        return engineUpdate(input, inputOffset, inputLen);
	}
    @Deprecated
	public final int update(byte[] input, int inputOffset, int inputLen, byte[] output)
			throws ShortBufferException {
        if (((input == null) || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset)) || (inputLen < 0))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        if (inputLen == 0) {
            return 0;
        }
        // Output starts at offset 0, though nothing is written to it.
        return engineUpdate(input, inputOffset, inputLen, output, 0);
	}
    @Deprecated
	public final int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        if (((input == null) || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset)) || (inputLen < 0))
                || (outputOffset < 0)) {
            throw new IllegalArgumentException("Bad arguments");
        }
        if (inputLen == 0) {
            return 0;
        }
        return engineUpdate(input, inputOffset, inputLen,
				output, outputOffset);
	}
    @Deprecated
	public final int update(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
        if ((input == null) || (output == null)) {
            throw new IllegalArgumentException("Buffers must not be null");
        }
        if (input == output) {
            throw new IllegalArgumentException("Input and output buffers must "
                + "not be the same object, consider using buffer.duplicate()");
        }
        if (output.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        // The inherited CipherSpi ByteBuffer form feeds the bytes through the array engineUpdate,
        // so they are buffered as well.
        return engineUpdate(input, output);
	}
    @Deprecated
	public final byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException {
        // Finishes with only the data already buffered.
        return engineDoFinal(B0, 0, 0);
	}
    @Deprecated
	public final int doFinal(byte[] output, int outputOffset)
			throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        if (output == null || outputOffset < 0) {
            throw new IllegalArgumentException("Bad arguments");
        }
        // Null input with length 0 is ignored by implUpdate, so only buffered data is processed.
        return engineDoFinal(null, 0, 0, output, outputOffset);
	}
    @Deprecated
	public final byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        if (input == null) {
            throw new IllegalArgumentException("Null input buffer");
        }
        return engineDoFinal(input, 0, input.length);
	}

    @Deprecated
	public final byte[] doFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
        if (((input == null) || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset)) || (inputLen < 0))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engineDoFinal(input, inputOffset, inputLen);
	}
    @Deprecated
	public final int doFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (((input == null) || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset)) || (inputLen < 0))) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engineDoFinal(input, inputOffset, inputLen, output, 0);
	}
    @Deprecated
	public final int doFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
        if (((input == null) || (inputOffset < 0)
                || (inputLen > (input.length - inputOffset)) || (inputLen < 0))
                 || (outputOffset < 0)) {
            throw new IllegalArgumentException("Bad arguments");
        }
        return engineDoFinal(input, inputOffset, inputLen,
				output, outputOffset);
	}
    @Deprecated
	public final int doFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if ((input == null) || (output == null)) {
            throw new IllegalArgumentException("Buffers must not be null");
        }
        if (input == output) {
            throw new IllegalArgumentException("Input and output buffers must "
                + "not be the same object, consider using buffer.duplicate()");
        }
        if (output.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        // The inherited CipherSpi ByteBuffer form runs through the array engineDoFinal above.
        return engineDoFinal(input, output);
	}
    @Deprecated
	public final byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		// engineWrap is not overridden here, so the CipherSpi default throws
		// UnsupportedOperationException.
		return engineWrap(key);
	}
    @Deprecated
	public final Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if ((wrappedKeyType != Cipher.SECRET_KEY) &&
            (wrappedKeyType != Cipher.PRIVATE_KEY) &&
            (wrappedKeyType != Cipher.PUBLIC_KEY)) {
            throw new InvalidParameterException("Invalid key type");
        }
        // engineUnwrap is not overridden either, so after the key type check this throws
        // UnsupportedOperationException from CipherSpi.
        return engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}
}
