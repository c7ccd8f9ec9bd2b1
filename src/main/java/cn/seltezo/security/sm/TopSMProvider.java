package cn.seltezo.security.sm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * The "TopSM" provider: SM2/SM3 services, with the arithmetic done by BouncyCastle classes used
 * directly (not looked up by the provider name "BC", which may belong to another BouncyCastle).
 * <ul>
 * <li>CertificateFactory X.509: certificates with SM2 keys give an SM2PublicKey</li>
 * <li>KeyFactory SM2 (also EC keys on the SM2 curve): SM2PublicKey, SM2PrivateKey</li>
 * <li>Signature SM3withSM2, Cipher SM2, MessageDigest SM3</li>
 * </ul>
 */
public class TopSMProvider extends Provider {

    private static final long serialVersionUID = -4963521447327125036L;

    private static final String SM2_OID = "1.2.156.10197.1.301";

    private static final String SM3_OID = "1.2.156.10197.1.401";

    private static final String SM3withSM2_OID = "1.2.156.10197.1.501";

    public TopSMProvider() {
        super("TopSM", 1.0, "TopSM provider (SM2, SM3)");
        put("CertificateFactory.X.509", X509Factory.class.getName());
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        // A key store or certificate parser asks for the factory by the name of the key's
        // algorithm OID, or by "EC" for an EC key on the SM2 curve.
        put("KeyFactory.SM2", SM2KeyFactory.class.getName());
        put("Alg.Alias.KeyFactory." + SM2_OID, "SM2");
        put("Alg.Alias.KeyFactory.OID." + SM2_OID, "SM2");
        put("Alg.Alias.KeyFactory.EC", "SM2");

        put("Signature.SM3withSM2", "org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi$sm3WithSM2");
        put("Alg.Alias.Signature." + SM3withSM2_OID, "SM3withSM2");
        put("Alg.Alias.Signature.OID." + SM3withSM2_OID, "SM3withSM2");

        put("Cipher.SM2", SM2Cipher.class.getName());
        put("Alg.Alias.Cipher." + SM2_OID, "SM2");
        put("Alg.Alias.Cipher.OID." + SM2_OID, "SM2");

        put("MessageDigest.SM3", "org.bouncycastle.jcajce.provider.digest.SM3$Digest");
        put("Alg.Alias.MessageDigest." + SM3_OID, "SM3");
        put("Alg.Alias.MessageDigest.OID." + SM3_OID, "SM3");
    }

    /**
     * BouncyCastle's X.509 CertificateFactory; certificates whose key is an SM2 key give an
     * SM2PublicKey, all others are returned as BouncyCastle parsed them.
     */
    public static class X509Factory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return toSM2(super.engineGenerateCertificate(in));
        }

        public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
            List<Certificate> certs = new ArrayList<Certificate>();
            for (Object cert : super.engineGenerateCertificates(in)) {
                certs.add(toSM2((Certificate) cert));
            }
            return certs;
        }

        private static Certificate toSM2(Certificate cert) throws CertificateException {
            if (!(cert instanceof X509Certificate)) {
                return cert;
            }
            org.bouncycastle.asn1.x509.Certificate c = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded());
            if (!SM2PublicKey.isSM2(c.getSubjectPublicKeyInfo().getAlgorithm())) {
                return cert;
            }
            return new SM2Certificate(c);
        }
    }

    /**
     * A certificate holding an SM2 key.
     */
    private static class SM2Certificate extends X509CertificateObject {

        private static final long serialVersionUID = 6186409262370325931L;

        private final PublicKey publicKey;

        SM2Certificate(org.bouncycastle.asn1.x509.Certificate c) throws CertificateParsingException {
            super(c);
            try {
                publicKey = new SM2PublicKey(c.getSubjectPublicKeyInfo().getEncoded("DER"));
            } catch (Exception e) {
                throw new CertificateParsingException("Invalid SM2 public key", e);
            }
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    /**
     * Cipher "SM2", done by CipherAgent.
     */
    public static class SM2Cipher extends CipherSpi {

        private final CipherAgent agent;

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public SM2Cipher() throws NoSuchAlgorithmException {
            agent = CipherAgent.getInstance("SM2");
        }

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"NONE".equalsIgnoreCase(mode) && !"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("Unsupported mode " + mode);
            }
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"NoPadding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("Unsupported padding " + padding);
            }
        }

        protected int engineGetBlockSize() {
            return 0;
        }

        protected int engineGetOutputSize(int inputLen) {
            // the DER ciphertext: at most 4 + 2 * 35 + 34 + 4 bytes besides the data
            return buffer.size() + inputLen + 112;
        }

        protected byte[] engineGetIV() {
            return null;
        }

        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            agent.init(opmode, key);
            buffer.reset();
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            buffer.write(input, inputOffset, inputLen);
            return new byte[0];
        }

        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            buffer.write(input, inputOffset, inputLen);
            return 0;
        }

        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
            if (input != null) {
                buffer.write(input, inputOffset, inputLen);
            }
            byte[] data = buffer.toByteArray();
            buffer.reset();
            return agent.doFinal(data);
        }

        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws BadPaddingException, javax.crypto.ShortBufferException {
            byte[] result = engineDoFinal(input, inputOffset, inputLen);
            if (output.length - outputOffset < result.length) {
                throw new javax.crypto.ShortBufferException("Output buffer too short");
            }
            System.arraycopy(result, 0, output, outputOffset, result.length);
            return result.length;
        }
    }
}
