package cn.seltezo.security.sm;

import java.io.InputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * The "TopSM" provider: SM2/SM3 services, with the arithmetic done by BouncyCastle classes used
 * directly (not looked up by the provider name "BC", which may belong to another BouncyCastle).
 * <ul>
 * <li>CertificateFactory X.509: certificates with SM2 keys give an SM2PublicKey</li>
 * <li>KeyFactory SM2: SM2PublicKey, SM2PrivateKey</li>
 * <li>Signature SM3withSM2 (r and s read as unsigned numbers), MessageDigest SM3</li>
 * </ul>
 * SM2 encryption is CipherAgent.
 */
public class TopSMProvider extends Provider {

    private static final long serialVersionUID = -4963521447327125036L;

    private static final String SM2_OID = "1.2.156.10197.1.301";

    private static final String SM3_OID = "1.2.156.10197.1.401";

    private static final String SM3withSM2_OID = "1.2.156.10197.1.501";

    public TopSMProvider() {
        super("TopSM", 1.0, "TopSM provider (SM2, SM3)");
        put("CertificateFactory.X.509", X509Factory.class.getName());
        // With this alias, callers can ask for "X509" as well as "X.509".
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        // Key stores and the default certificate parser ask for the factory by the key's
        // algorithm OID.
        put("KeyFactory.SM2", SM2KeyFactory.class.getName());
        put("Alg.Alias.KeyFactory." + SM2_OID, "SM2");

        put("Signature.SM3withSM2", SM3withSM2.class.getName());
        put("Alg.Alias.Signature." + SM3withSM2_OID, "SM3withSM2");

        // The class is named by string, so it is loaded only when an SM3 digest is requested.
        put("MessageDigest.SM3", "org.bouncycastle.jcajce.provider.digest.SM3$Digest");
        put("Alg.Alias.MessageDigest." + SM3_OID, "SM3");
    }

    /**
     * BouncyCastle's X.509 CertificateFactory; certificates whose key is an SM2 key give an
     * SM2PublicKey, all others are returned as BouncyCastle parsed them.
     */
    public static class X509Factory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            // BouncyCastle parses every certificate first, so its parsing errors pass through
            // unchanged.
            return toSM2(super.engineGenerateCertificate(in));
        }

        public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
            List<Certificate> certs = new ArrayList<Certificate>();
            // The superclass returns a raw Collection, so each element is cast to Certificate.
            for (Object cert : super.engineGenerateCertificates(in)) {
                certs.add(toSM2((Certificate) cert));
            }
            return certs;
        }

        private static Certificate toSM2(Certificate cert) throws CertificateException {
            if (!(cert instanceof X509Certificate)) {
                return cert;
            }
            // The key's algorithm identifier is read from the certificate encoding itself.
            org.bouncycastle.asn1.x509.Certificate c = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded());
            if (!SM2PublicKey.isSM2(c.getSubjectPublicKeyInfo().getAlgorithm())) {
                return cert;
            }
            // Only X.509 certificates with an SM2 key are rebuilt; all others come back unchanged.
            return new SM2Certificate(c);
        }
    }

    /**
     * BouncyCastle's SM3withSM2. Verification reads r and s as unsigned numbers, as SM2 signers
     * may write a high first byte without the leading 0x00 that DER asks for.
     */
    public static class SM3withSM2 extends GMSignatureSpi.sm3WithSM2 {

        protected boolean engineVerify(byte[] signature) throws SignatureException {
            try {
                ASN1Sequence rs = ASN1Sequence.getInstance(signature);
                // Only two-element sequences are rewritten; anything else is passed on as it came.
                // getPositiveValue reads the bytes unsigned: content 80 01 becomes 0x8001, not a
                // negative number, and re-encoding adds the leading 00 that DER needs.
                if (rs.size() == 2) {
                    signature = new DERSequence(new ASN1Integer[] {
                            new ASN1Integer(ASN1Integer.getInstance(rs.getObjectAt(0)).getPositiveValue()),
                            new ASN1Integer(ASN1Integer.getInstance(rs.getObjectAt(1)).getPositiveValue()) }).getEncoded();
                }
            } catch (Exception e) {
                // not a sequence of two INTEGERs: BouncyCastle refuses it below
            }
            return super.engineVerify(signature);
        }
    }

    /**
     * A certificate holding an SM2 key.
     */
    private static class SM2Certificate extends X509CertificateObject {

        private static final long serialVersionUID = 6186409262370325931L;

        private final PublicKey publicKey;

        SM2Certificate(org.bouncycastle.asn1.x509.Certificate c) throws CertificateParsingException {
            // The superclass parses everything else; only the public key is replaced.
            super(c);
            try {
                // The key is built once here, so a bad SM2 key fails while the certificate is
                // parsed, not at first use.
                publicKey = new SM2PublicKey(c.getSubjectPublicKeyInfo().getEncoded("DER"));
            } catch (Exception e) {
                throw new CertificateParsingException("Invalid SM2 public key", e);
            }
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
