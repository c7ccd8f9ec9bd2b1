/*
 * Holds an SM2 private scalar parsed from PKCS#8 and rebuilds that encoding on demand through
 * encode, which SM2KeyFactory also uses to turn a bare scalar into a key.
 */
package cn.seltezo.security.sm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import cn.seltezo.security.ec.NamedCurve;

/**
 * An SM2 private key: a scalar on the SM2 curve.
 */
public class SM2PrivateKey implements ECPrivateKey {

    private static final long serialVersionUID = -2790946231384766124L;

    private final BigInteger s;

    /**
     * @param pkcs8 a PKCS#8 PrivateKeyInfo of an SM2 key
     */
    public SM2PrivateKey(byte[] pkcs8) throws InvalidKeyException {
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
            // Accepts exactly the identifiers isSM2 accepts; a different algorithm is refused
            // before the key data is read.
            if (!SM2PublicKey.isSM2(info.getPrivateKeyAlgorithm())) {
                throw new InvalidKeyException("Not an SM2 key: " + info.getPrivateKeyAlgorithm().getAlgorithm());
            }
            // The scalar comes from the inner EC private key structure; malformed input raises
            // IOException or IllegalArgumentException, and both become InvalidKeyException below.
            this.s = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey()).getKey();
        } catch (IOException e) {
            throw new InvalidKeyException("Invalid SM2 private key encoding", e);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("Invalid SM2 private key encoding", e);
        }
    }

    /**
     * PKCS#8 encoding of the SM2 private key s.
     */
    static byte[] encode(BigInteger s) {
        try {
            // Uses the same ALGORITHM identifier as public keys, with the scalar sized for a
            // 256-bit order.
            return new PrivateKeyInfo(SM2PublicKey.ALGORITHM, new org.bouncycastle.asn1.sec.ECPrivateKey(256, s))
                    .getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return NamedCurve.getECParameterSpec("SM2");
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        // The key is re-encoded on each call, so every caller gets a new array.
        return encode(s);
    }
}
