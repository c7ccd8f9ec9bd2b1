/*
 * Turns SM2 keys given as Java EC keys, X.509 or PKCS#8 encodings, or EC key specs into key
 * objects created on a PKCS#11 token with C_CreateObject, and reads token keys back into EC key
 * specs. Encoded input is parsed into SM2PublicKey or SM2PrivateKey and passed to
 * implTranslatePublicKey or implTranslatePrivateKey, which pass EC keys on to generatePublic or
 * generatePrivate. Those check the curve against the shared static sm2Curve, build an attribute
 * template, let the token adjust it, create the object in a pooled session and wrap the handle as
 * a P11Key. When creation fails with the message CKR_FUNCTION_NOT_SUPPORTED, they build a software
 * key instead, through a KeyFactory created on first use.
 */
package cn.seltezo.security.pkcs11;

import cn.seltezo.security.ec.ECParameters;
import cn.seltezo.security.ec.NamedCurve;
import cn.seltezo.security.pkcs11.jna.CK_ATTRIBUTE;
import cn.seltezo.security.pkcs11.jna.PKCS11Exception;
import cn.seltezo.security.sm.SM2KeyFactory;
import cn.seltezo.security.sm.SM2PrivateKey;
import cn.seltezo.security.sm.SM2PublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * SM2 counterpart of P11KeyFactory, built by the token with its algorithm name and reached through
 * the engine and impl methods that the base class defines.
 */
public final class P11SM2KeyFactory extends P11KeyFactory {

    /**
     * Created lazily by the first fallback in generatePublic or generatePrivate, then reused by
     * this instance for every later fallback.
     */
    private KeyFactory keyFactory;
    /**
     * The only parameter set accepted: both generate methods compare incoming params against it
     * with equals, and every spec returned by this class carries it.
     */
    static final ECParameterSpec sm2Curve = NamedCurve.getECParameterSpec("SM2");

    P11SM2KeyFactory(Token token, String algorithm) {
        super(token, algorithm);
    }

    @Override
    PublicKey implTranslatePublicKey(PublicKey key) throws InvalidKeyException {
        try {
            if(key instanceof ECPublicKey) {
                ECPublicKey ecKey = (ECPublicKey)key;
                // getParams may be null, which generatePublic accepts as meaning the SM2 curve.
                return this.generatePublic(ecKey.getW(), ecKey.getParams());
            }

            if(!("X.509").equals(key.getFormat())) {
                throw new InvalidKeyException("PublicKey must be instance of ECPublicKey or have X.509 encoding");
            }

            key = new SM2PublicKey(key.getEncoded());
            // Calls this method again with the parsed key, so it goes through the ECPublicKey
            // check and format check once more.
            return this.implTranslatePublicKey(key);
        } catch (PKCS11Exception e) {
            // Only PKCS11Exception is wrapped here; an IllegalArgumentException for a wrong curve,
            // or a RuntimeException from a failed import, passes through unchanged.
            throw new InvalidKeyException("Could not create EC public key", e);
        }
    }

    @Override
    PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException {
        try {
            if(key instanceof ECPrivateKey) {
                ECPrivateKey ecKey = (ECPrivateKey)key;
                return this.generatePrivate(ecKey.getS(), ecKey.getParams());
            }

            if(!("PKCS#8").equals(key.getFormat())) {
                throw new InvalidKeyException("PrivateKey must be instance of ECPrivateKey or have PKCS#8 encoding");
            }   else {
                // The PKCS#8 bytes are parsed into an SM2PrivateKey, and the method is called
                // again with it, mirroring the public-key path.
                key = new SM2PrivateKey(key.getEncoded());
                return this.implTranslatePrivateKey(key);
            }
        } catch (PKCS11Exception e) {
            throw new InvalidKeyException("Could not create EC private key", e);
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // Checked first, so an invalid token fails before any spec is parsed.
        this.token.ensureValid();
        if(keySpec instanceof X509EncodedKeySpec) {
            try {
                X509EncodedKeySpec x509Spec = (X509EncodedKeySpec)keySpec;
                PublicKey key = new SM2PublicKey(x509Spec.getEncoded());
                return this.implTranslatePublicKey(key);
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException("Could not create EC public key", e);
            }
        } else if(!(keySpec instanceof ECPublicKeySpec)) {
            throw new InvalidKeySpecException("Only ECPublicKeySpec and X509EncodedKeySpec supported for EC public keys");
        } else {
            try {
                ECPublicKeySpec ecSpec = (ECPublicKeySpec)keySpec;
                return this.generatePublic(ecSpec.getW(), ecSpec.getParams());
            } catch (PKCS11Exception e) {
                throw new InvalidKeySpecException("Could not create EC public key", e);
            }
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        this.token.ensureValid();
        if(keySpec instanceof PKCS8EncodedKeySpec) {
            try {
                PKCS8EncodedKeySpec pkcs8Spec = (PKCS8EncodedKeySpec)keySpec;
                PrivateKey key = new SM2PrivateKey(pkcs8Spec.getEncoded());
                return this.implTranslatePrivateKey(key);
            } catch (GeneralSecurityException e) {
                throw new InvalidKeySpecException("Could not create EC private key", e);
            }
        } else if(!(keySpec instanceof ECPrivateKeySpec)) {
            throw new InvalidKeySpecException("Only ECPrivateKeySpec and PKCS8EncodedKeySpec supported for EC private keys");
        } else {
            try {
                ECPrivateKeySpec ecSpec = (ECPrivateKeySpec)keySpec;
                return this.generatePrivate(ecSpec.getS(), ecSpec.getParams());
            } catch (PKCS11Exception e) {
                throw new InvalidKeySpecException("Could not create EC private key", e);
            }
        }
    }

    PublicKey generatePublic(ECPoint point, ECParameterSpec params) throws PKCS11Exception {
        // Null params are taken as SM2; any other curve is rejected, and its encoded parameters
        // are shown in hex in the message.
        if(params != null && !params.equals(sm2Curve)) {
            throw new IllegalArgumentException("need SM2 params, but " + Hex.encodeHexString(ECParameters.encodeParameters(params)));
        } else {
            // The point goes to the token as 64 raw bytes, X then Y, each left-padded to 32 bytes,
            // with no leading format byte.
            byte[] encodedPoint = convertTo64BytePublicKeyPoint(point);
            long ckkSm2 = this.token.config.getSMConstants().CKK_SM2;
            CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(0L, 2L),                    // CKA_CLASS = CKO_PUBLIC_KEY
                    new CK_ATTRIBUTE(256L, ckkSm2),              // CKA_KEY_TYPE
                    new CK_ATTRIBUTE(385L, encodedPoint),        // CKA_EC_POINT
                    new CK_ATTRIBUTE(384L, encodeParameters())   // CKA_EC_PARAMS
            };
            // Lets the token adjust the template for an import of a public-key object of this key
            // type before it is created.
            attributes = this.token.getAttributes("import", 2L, ckkSm2, attributes);
            Session session = null;

            try {
                session = this.token.getObjSession();
                long keyHandle = this.token.p11.C_CreateObject(session.id(), attributes);
                // 256 is the key size in bits recorded on the P11Key wrapper.
                return P11Key.publicKey(session, keyHandle, "SM2", 256, attributes);
            } catch(Exception ex){
                // token cannot import the key: fall back to a software key
                if(ex.getMessage().equals("CKR_FUNCTION_NOT_SUPPORTED"))
                {
                    // The fallback always uses sm2Curve, which is what the passed params were (or
                    // null) once the check above has passed.
                    ECPublicKeySpec ecPubKeySpec = new ECPublicKeySpec(point, sm2Curve);
                    try {
                        if(keyFactory==null)
                        {
                            keyFactory = KeyFactory.getInstance("SM2");
                        }
                        return keyFactory.generatePublic(ecPubKeySpec);
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
                throw new RuntimeException(ex.getMessage(),ex);
            }
            finally {
                // The session is handed back on every exit; the pool keeps it open, so the
                // imported session object stays valid.
                if(session != null) {
                    this.token.releaseSession(session);
                }
            }
        }
    }

    PrivateKey generatePrivate(BigInteger s, ECParameterSpec params) throws PKCS11Exception {
        if(params != null && !params.equals(sm2Curve)) {
            throw new IllegalArgumentException("need SM2 params, but " + Hex.encodeHexString(ECParameters.encodeParameters(params)));
        } else {
            byte[] bytes = new byte[32];
            // fillFull pads short values on the left to 32 bytes, and the copy keeps the last 32.
            // If the top bit of s is set, toByteArray gives 33 bytes, with a leading 0x00 sign
            // byte that is dropped here.
            byte[] sBytes = fillFull(s.toByteArray(), 32);
            System.arraycopy(sBytes,sBytes.length-32,bytes,0,32);
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                // SHA-1 is always available
            }
            // The hash is over the unpadded signed bytes of s, not the 32-byte value, so the same
            // s always gives the same CKA_ID.
            digest.update(s.toByteArray());
            byte[] sHash = digest.digest();


            // CKA_TOKEN false makes this a session object. CKA_SENSITIVE false allows CKA_VALUE to
            // be read back later in implGetPrivateKeySpec.
            CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(258L, new BigInteger(1, sHash)),                    // CKA_ID
                    new CK_ATTRIBUTE(0L, 3L),                                            // CKA_CLASS = CKO_PRIVATE_KEY
                    new CK_ATTRIBUTE(256L, this.token.config.getSMConstants().CKK_SM2),  // CKA_KEY_TYPE
                    new CK_ATTRIBUTE(3L, "userPrivateSM2"),                              // CKA_LABEL
                    new CK_ATTRIBUTE(1L, false),                                         // CKA_TOKEN
                    new CK_ATTRIBUTE(261L, true),                                        // CKA_DECRYPT
                    new CK_ATTRIBUTE(264L, true),                                        // CKA_SIGN
                    new CK_ATTRIBUTE(259L, false),                                       // CKA_SENSITIVE
                    new CK_ATTRIBUTE(17L, bytes),                                        // CKA_VALUE
                    new CK_ATTRIBUTE(384L, encodeParameters())};                         // CKA_EC_PARAMS
            attributes = this.token.getAttributes("import", 3L, this.token.config.getSMConstants().CKK_SM2, attributes);
            Session session = null;

            try {
                // Private keys are created in an operation session, whereas generatePublic uses an
                // object session.
                session = this.token.getOpSession();
                long keyHandle = this.token.p11.C_CreateObject(session.id(), attributes);
                return P11Key.privateKey(session, keyHandle, "SM2", 256, attributes);
            } catch (Exception ex){
                // token cannot import the key: fall back to a software key
                if(ex.getMessage().equals("CKR_FUNCTION_NOT_SUPPORTED"))
                {
                    ECPrivateKeySpec ecPriKeySpec = new ECPrivateKeySpec(s, sm2Curve);
                    try {
                        if(keyFactory==null)
                        {
                            keyFactory = KeyFactory.getInstance("SM2");
                        }
                        return keyFactory.generatePrivate(ecPriKeySpec);
                    } catch (Exception e) {
                        // reported through the RuntimeException below
                    }
                }else
                {
                    ex.printStackTrace();
                }
                // Reached when the import failed for another reason or the software fallback also
                // failed; the original token exception is the cause.
                throw new RuntimeException(ex.getMessage(),ex);
            }
            finally {
                if(session != null) {
                    this.token.releaseSession(session);
                }

            }
        }
    }

    @Override
    KeySpec implGetPublicKeySpec(P11Key key, Class keySpec, Session[] session) throws PKCS11Exception, InvalidKeySpecException {
        // Accepts ECPublicKeySpec or any subclass of it. The session used is handed back through
        // session[0] instead of being released here.
        if(ECPublicKeySpec.class.isAssignableFrom(keySpec)) {
            session[0] = this.token.getObjSession();
            CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(385L)}; // CKA_EC_POINT
            // Fills attributes[0] with the CKA_EC_POINT bytes of the key object named by keyID.
            this.token.p11.C_GetAttributeValue(session[0].id(), key.keyID, attributes);

            try {
                // The point bytes are decoded against the SM2 curve, and any parse failure becomes
                // an InvalidKeySpecException.
                ECPoint point = ECParameters.decodePoint(attributes[0].getByteArray(), sm2Curve.getCurve());
                return new ECPublicKeySpec(point, sm2Curve);
            } catch (IOException e) {
                throw new InvalidKeySpecException("Could not parse key", e);
            }
        } else {
            throw new InvalidKeySpecException("Only ECPublicKeySpec and X509EncodedKeySpec supported for EC public keys");
        }
    }

    @Override
    KeySpec implGetPrivateKeySpec(P11Key key, Class keySpec, Session[] session) throws PKCS11Exception, InvalidKeySpecException {
        if(ECPrivateKeySpec.class.isAssignableFrom(keySpec)) {
            session[0] = this.token.getObjSession();
            CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(17L)}; // CKA_VALUE
            this.token.p11.C_GetAttributeValue(session[0].id(), key.keyID, attributes);
            // The CKA_VALUE bytes are read as the private scalar, and the result is paired with
            // the SM2 curve.
            return new ECPrivateKeySpec(attributes[0].getBigInteger(), sm2Curve);
        } else {
            throw new InvalidKeySpecException("Only ECPrivateKeySpec and PKCS8EncodedKeySpec supported for EC private keys");
        }
    }

    @Override
    KeyFactory implGetSoftwareFactory() throws GeneralSecurityException {
        // Returns the shared SM2KeyFactory instance for keys that are handled in software.
        return SM2KeyFactory.INSTANCE;
    }

    /**
     * Encodes sm2Curve into the bytes used as CKA_EC_PARAMS in both the public and the private
     * template.
     */
    static byte[] encodeParameters() {
        return ECParameters.encodeParameters(sm2Curve);
    }

    /**
     * Example: an X coordinate whose toByteArray is 31 bytes gets one zero byte in front of it;
     * one that is 33 bytes with a leading sign byte loses that byte, so each half is exactly 32
     * bytes.
     */
    private static byte[] convertTo64BytePublicKeyPoint(ECPoint publicKeyPoint) {
        byte[] point = new byte[64];
        byte[] coordinate = publicKeyPoint.getAffineX().toByteArray();
        coordinate=fillFull(coordinate,32);
        System.arraycopy(coordinate,coordinate.length-32,point,0,32);
        coordinate = publicKeyPoint.getAffineY().toByteArray();
        coordinate=fillFull(coordinate,32);
        System.arraycopy(coordinate,coordinate.length-32,point,32,32);
        return point;
    }
    /**
     * Left-pads with zero bytes up to toLen. For example, a 30-byte input becomes 2 zero bytes
     * followed by the input. Input already at or above toLen is returned as is, and callers then
     * take its last toLen bytes.
     */
    private static byte[] fillFull(byte[] bytes,int toLen){
        if(bytes.length<toLen){
            int addLen = toLen-bytes.length;
            byte[] returnBytes = new byte[toLen];
            System.arraycopy(bytes,0,returnBytes,addLen,bytes.length);
            for(int i=0;i<addLen;i++){
                returnBytes[i]=0x00;
            }
            return returnBytes;
        }
        return bytes;
    }

}
