/*
 * Holds an SM2 curve point, decoded once in the constructor from either a raw 64-byte X|Y or an
 * X.509 SubjectPublicKeyInfo, and re-encodes it as a SubjectPublicKeyInfo under ALGORITHM. isSM2
 * and ALGORITHM are shared with SM2PrivateKey and the provider, so the identifier rules live in
 * one place.
 */
package cn.seltezo.security.sm;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.BigIntegers;

import cn.seltezo.security.ec.ECParameters;
import cn.seltezo.security.ec.NamedCurve;

/**
 * An SM2 public key: a point on the SM2 curve.
 */
public class SM2PublicKey implements ECPublicKey {

    private static final long serialVersionUID = 2487254178213435823L;

    /**
     * Algorithm identifier of SM2 keys in their encodings: the SM2 OID, with the SM2 curve OID as
     * parameters.
     */
    static final AlgorithmIdentifier ALGORITHM = new AlgorithmIdentifier(GMObjectIdentifiers.sm2p256v1,
            GMObjectIdentifiers.sm2p256v1);

    private final ECPoint w;

    /**
     * @param key an X.509 SubjectPublicKeyInfo of an SM2 key, or the 64-byte point X|Y
     */
    public SM2PublicKey(byte[] key) throws InvalidKeyException {
        byte[] point = key;
        // Only the exact length 64 selects the raw form; every other length, including a bare
        // 65-byte 0x04|X|Y, is parsed as a SubjectPublicKeyInfo.
        if (key.length != 64) {
            try {
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(key);
                if (!isSM2(spki.getAlgorithm())) {
                    throw new InvalidKeyException("Not an SM2 key: " + spki.getAlgorithm().getAlgorithm());
                }
                // The bit string's bytes, such as the 65-byte 0x04|X|Y that getEncoded writes, go
                // on to point decoding.
                point = spki.getPublicKeyData().getOctets();
            } catch (IllegalArgumentException e) {
                throw new InvalidKeyException("Invalid SM2 public key encoding", e);
            }
        }
        try {
            // Both forms are decoded against the SM2 curve, and a decoding error becomes
            // InvalidKeyException.
            this.w = ECParameters.decodePoint(point, getParams().getCurve());
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /**
     * True for the SM2 OID, and for an EC key on the SM2 curve.
     */
    static boolean isSM2(AlgorithmIdentifier algorithm) {
        // A null or other parameter fails the second test, so id-ecPublicKey alone is not enough;
        // when the SM2 OID is the algorithm, the parameters are not examined.
        return GMObjectIdentifiers.sm2p256v1.equals(algorithm.getAlgorithm())
                || (X9ObjectIdentifiers.id_ecPublicKey.equals(algorithm.getAlgorithm())
                        && GMObjectIdentifiers.sm2p256v1.equals(algorithm.getParameters()));
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return NamedCurve.getECParameterSpec("SM2");
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // Byte 0 is 0x04, X fills bytes 1 to 32 and Y bytes 33 to 64, each left-padded to 32
        // bytes.
        byte[] point = new byte[65];
        point[0] = 0x04;
        BigIntegers.asUnsignedByteArray(w.getAffineX(), point, 1, 32);
        BigIntegers.asUnsignedByteArray(w.getAffineY(), point, 33, 32);
        try {
            return new SubjectPublicKeyInfo(ALGORITHM, point).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
