/*
 * Converts among the key forms SM2 code meets: X.509 and PKCS#8 encodings, EC specs, generic EC
 * keys, and the SM2PublicKey and SM2PrivateKey classes. Every EC spec passes checkParams before a
 * key is built, and engineTranslateKey reuses the two generate methods so that EC keys get the
 * same check. The shared INSTANCE, obtained through TopSMProvider, is what CipherAgent.init uses
 * to normalise keys.
 */
package cn.seltezo.security.sm;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.BigIntegers;

import cn.seltezo.security.ec.NamedCurve;

/**
 * KeyFactory for SM2 keys: builds SM2PublicKey and SM2PrivateKey from X.509 / PKCS#8 encodings
 * and from EC key specs on the SM2 curve.
 */
public class SM2KeyFactory extends KeyFactorySpi {

    /** The software SM2 KeyFactory. */
    public static final KeyFactory INSTANCE;

    static {
        // TopSMProvider maps KeyFactory.SM2 to this class, so INSTANCE wraps an instance of it; a
        // failure here surfaces as ExceptionInInitializerError.
        try {
            INSTANCE = KeyFactory.getInstance("SM2", new TopSMProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * X.509 bytes go straight to SM2PublicKey, which parses them; any spec other than the two
     * handled falls through to the final throw.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                return new SM2PublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
            }
            if (keySpec instanceof ECPublicKeySpec) {
                ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
                checkParams(spec.getParams());
                // Packs the point into the 64-byte raw X|Y form that SM2PublicKey takes without
                // parsing: each coordinate is unsigned, big-endian and left-padded to 32 bytes,
                // with X at offset 0 and Y at 32.
                byte[] point = new byte[64];
                BigIntegers.asUnsignedByteArray(spec.getW().getAffineX(), point, 0, 32);
                BigIntegers.asUnsignedByteArray(spec.getW().getAffineY(), point, 32, 32);
                return new SM2PublicKey(point);
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only ECPublicKeySpec and X509EncodedKeySpec supported for SM2 public keys");
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new SM2PrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
            }
            if (keySpec instanceof ECPrivateKeySpec) {
                ECPrivateKeySpec spec = (ECPrivateKeySpec) keySpec;
                checkParams(spec.getParams());
                // The scalar is wrapped in a PKCS#8 encoding and parsed back, so both spec kinds
                // go through one constructor.
                return new SM2PrivateKey(SM2PrivateKey.encode(spec.getS()));
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only ECPrivateKeySpec and PKCS8EncodedKeySpec supported for SM2 private keys");
    }

    /**
     * Params must be those of the SM2 curve.
     */
    private static void checkParams(ECParameterSpec params) throws InvalidKeySpecException {
        // The parts are compared one by one because ECParameterSpec defines no value equality; the
        // same object passes at once, while null or any mismatch in curve, generator or order is
        // refused.
        ECParameterSpec sm2 = NamedCurve.getECParameterSpec("SM2");
        if (params != sm2 && (params == null || !sm2.getCurve().equals(params.getCurve())
                || !sm2.getGenerator().equals(params.getGenerator()) || !sm2.getOrder().equals(params.getOrder()))) {
            throw new InvalidKeySpecException("Key is not on the SM2 curve");
        }
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        try {
            // Translating first lets this describe any key engineTranslateKey accepts, and leaves
            // only SM2PublicKey or SM2PrivateKey, which is why the else branch can cast.
            key = engineTranslateKey(key);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        if (key instanceof SM2PublicKey) {
            SM2PublicKey pub = (SM2PublicKey) key;
            // isAssignableFrom lets a supertype request match: asking for KeySpec.class returns an
            // ECPublicKeySpec, because that branch is tried first.
            if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                return keySpec.cast(new ECPublicKeySpec(pub.getW(), pub.getParams()));
            }
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return keySpec.cast(new X509EncodedKeySpec(pub.getEncoded()));
            }
        } else {
            SM2PrivateKey priv = (SM2PrivateKey) key;
            if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
                return keySpec.cast(new ECPrivateKeySpec(priv.getS(), priv.getParams()));
            }
            if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return keySpec.cast(new PKCS8EncodedKeySpec(priv.getEncoded()));
            }
        }
        // Reached when no requested class fits, for example asking a public key for
        // PKCS8EncodedKeySpec.
        throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
    }

    /**
     * An SM2 key as SM2PublicKey or SM2PrivateKey: EC keys are taken by their values, other keys
     * by their X.509 or PKCS#8 encoding.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys that are already SM2 come back as the same object.
        if (key instanceof SM2PublicKey || key instanceof SM2PrivateKey) {
            return key;
        }
        try {
            // EC keys go through the generate methods, so checkParams rejects an EC key on another
            // curve here, before its encoding is ever tried.
            if (key instanceof ECPublicKey) {
                ECPublicKey ec = (ECPublicKey) key;
                return engineGeneratePublic(new ECPublicKeySpec(ec.getW(), ec.getParams()));
            }
            if (key instanceof ECPrivateKey) {
                ECPrivateKey ec = (ECPrivateKey) key;
                return engineGeneratePrivate(new ECPrivateKeySpec(ec.getS(), ec.getParams()));
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        // Other keys are taken only by their format string, and the SM2 constructors then check
        // the algorithm identifier inside the encoding.
        if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
            return new SM2PublicKey(key.getEncoded());
        }
        if (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat())) {
            return new SM2PrivateKey(key.getEncoded());
        }
        throw new InvalidKeyException("Not an SM2 key");
    }
}
