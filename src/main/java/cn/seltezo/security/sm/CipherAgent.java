/*
 * Performs one-shot SM2 encryption or decryption: init turns the key into a configured SM2Engine,
 * and doFinal runs it, converting between the engine's raw C1C3C2 byte layout and the DER
 * sequence. init must come before doFinal; it first normalises the key through
 * SM2KeyFactory.INSTANCE, then stores the engine and the mode together. Instances come only from
 * getInstance.
 */
package cn.seltezo.security.sm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 public-key encryption. The ciphertext is the DER SEQUENCE { INTEGER x, INTEGER y,
 * OCTET STRING hash, OCTET STRING data } (the form the PKCS#11 SM2 cipher also uses). The SM2
 * arithmetic is BouncyCastle's SM2Engine.
 */
public class CipherAgent {

    /**
     * Stays null until an init succeeds; doFinal refuses to run while it is null.
     */
    private SM2Engine engine;

    private int opmode;

    private CipherAgent() {
    }

    public static CipherAgent getInstance(String algorithm) throws NoSuchAlgorithmException {
        if (!"SM2".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm + " not supported");
        }
        return new CipherAgent();
    }

    /**
     * Encrypts to the certificate's public key.
     */
    public void init(int opmode, Certificate certificate) throws InvalidKeyException {
        // An SM2 certificate read through CertUtil already gives an SM2PublicKey; DECRYPT_MODE
        // always fails here, because a certificate yields only a public key.
        init(opmode, certificate.getPublicKey());
    }

    /**
     * @param opmode Cipher.ENCRYPT_MODE with a public key, or Cipher.DECRYPT_MODE with a private key
     */
    public void init(int opmode, Key key) throws InvalidKeyException {
        // A key that is not SM2 throws here, before any state changes.
        key = SM2KeyFactory.INSTANCE.translateKey(key);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        if (opmode == Cipher.ENCRYPT_MODE && key instanceof PublicKey) {
            // Each init gets a new SecureRandom, and SM2 encryption is randomised, so equal
            // plaintexts give different ciphertexts.
            engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter((PublicKey) key), new SecureRandom()));
        } else if (opmode == Cipher.DECRYPT_MODE && key instanceof PrivateKey) {
            engine.init(false, ECUtil.generatePrivateKeyParameter((PrivateKey) key));
        } else {
            throw new InvalidKeyException("SM2 encrypts with a public key and decrypts with a private key");
        }
        // These are set only after the engine is ready, so a failed init keeps the previous engine
        // and mode.
        this.engine = engine;
        this.opmode = opmode;
    }

    public byte[] doFinal(byte[] input) throws BadPaddingException {
        if (engine == null) {
            throw new IllegalStateException("CipherAgent not initialized");
        }
        try {
            if (opmode == Cipher.ENCRYPT_MODE) {
                // 04|x|y|hash|data
                byte[] c = engine.processBlock(input, 0, input.length);
                ASN1EncodableVector v = new ASN1EncodableVector();
                // Byte 0 is the 0x04 point marker and is dropped; x is bytes 1 to 32, y 33 to 64,
                // hash 65 to 96, and data starts at 97. A 16-byte plaintext gives 113 bytes, so
                // data is bytes 97 to 112. Signum 1 keeps coordinates with a high first bit
                // positive.
                v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
                v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
                v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
                v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
                return new DERSequence(v).getEncoded("DER");
            }
            ASN1Sequence seq = ASN1Sequence.getInstance(input);
            // getPositiveValue reads the INTEGER as unsigned, and asUnsignedByteArray pads it back
            // to 32 bytes, so a coordinate encoded in 31 bytes still lines up; a value over 32
            // bytes throws and ends as BadPaddingException.
            byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
            byte[] y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
            byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
            byte[] data = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
            // Rebuilds 0x04|x|y|hash|data, the layout the engine produced on encryption.
            byte[] c = Arrays.concatenate(new byte[] { 0x04 }, Arrays.concatenate(x, y), Arrays.concatenate(hash, data));
            // A hash that does not match the decrypted data makes the engine throw
            // InvalidCipherTextException.
            return engine.processBlock(c, 0, c.length);
        } catch (InvalidCipherTextException e) {
            throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            // Malformed DER, fewer than four elements and wrong element types all end up here.
            throw (BadPaddingException) new BadPaddingException("Invalid SM2 ciphertext").initCause(e);
        }
    }
}
