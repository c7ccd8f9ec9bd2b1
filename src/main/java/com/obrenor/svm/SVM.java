/*
 * Verifies PKCS#7 signed-data messages against their original content and reports the signer's
 * certificate. The public entry points take signature text in hex or Base64, decode it, and pass
 * the bytes to verifyAndParsePkcs7. That method parses the ContentInfo, collects the embedded
 * certificates, reconciles caller-supplied content with embedded content, and finds the single
 * signer's certificate by issuer and serial. It then checks the signature with the JCA Signature
 * class, using the algorithm name that getDigestAlgorithm builds from the signer's OIDs. The SM
 * provider is registered when the class loads, so SM2/SM3 algorithm names can be resolved.
 */
package com.obrenor.svm;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.ASN1Set;
import cn.tca.TopBasicCrypto.asn1.DEREncodable;
import cn.tca.TopBasicCrypto.asn1.DERObject;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.pkcs.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.asn1.pkcs.SignedData;
import cn.tca.TopBasicCrypto.asn1.pkcs.SignerInfo;
import cn.tca.TopBasicCrypto.asn1.x509.X509CertificateStructure;
import cn.tca.TopBasicCrypto.jce.X509Principal;
import cn.tca.TopBasicCrypto.util.encoders.Base64;
import cn.seltezo.security.sm.TopSMProvider;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.util.DERUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * PKCSObjectIdentifiers is implemented to reach its constants, such as signedData in the
 * content-type check. Loading the class runs the static block, which adds the SM provider to the
 * JCA provider list so that names like "SM3withSM2" can be resolved by Signature.getInstance.
 */
public class SVM implements PKCSObjectIdentifiers {

    static {
        // 加入sm2 provider
        Security.addProvider(new TopSMProvider());
    }

    // data
    private final static String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
    // signed data
    private final static String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
    // MD5
    private final static String ID_MD5 = "1.2.840.113549.2.5";
    // MD2
    private final static String ID_MD2 = "1.2.840.113549.2.2";
    // SHA1
    private final static String ID_SHA1 = "1.3.14.3.2.26";
    // rsa机密
    private final static String ID_RSA = "1.2.840.113549.1.1.1";
    //dsa机密
    private final static String ID_DSA = "1.2.840.10040.4.1";
    //sm2机密
    private final static String ID_SM2 = "1.2.156.10197.1.301";
    //sm3哈希
    private final static String ID_SM3 = "1.2.156.10197.1.401";
    //sm3withsm2
    private final static String ID_SM3withSM2 = "1.2.156.10197.1.501";

    /**
     * 验证签名
     *
     * @param toSign           签名原文
     * @param signedDataString p7签名值，为pem或者hex编码
     * @return 验证通过后返回签名证书，否则抛出异常
     * @throws CryptoException
     * @throws SignatureVerifyException
     */
    public static X509Certificate verifySignature(byte[] toSign, String signedDataString)
            throws SignatureVerifyException, CryptoException {
        byte[] pkcs7 = null;
        // The choice rests on the first character. A DER SEQUENCE starts with byte 0x30, whose
        // Base64 form begins with "M" and whose hex form begins with "3". Any text not starting
        // with "M" is therefore read as hex.
        if (!signedDataString.startsWith("M")) { // hex string encoded p7signature
            pkcs7 = DERUtils.HexStringToBytes(signedDataString);
        } else { // pem string encoded p7signature
            pkcs7 = Base64.decode(signedDataString);
        }
        // Any verification failure comes back as an exception. Reaching the return means the
        // signature checked out, and only the certificate is kept.
        SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(toSign, pkcs7);
        return signerAndEncryptedDigest.getSigner();
    }

    /**
     * 验证签名，并获取签名证书
     *
     * @param toSignString     签名原文
     * @param signedDataString p7签名值，为pem或者hex编码
     * @return 验证通过后返回签名证书，否则抛出异常
     * @throws CryptoException
     * @throws SignatureVerifyException
     */
    public static X509Certificate verifySignature(String toSignString, String signedDataString)
            throws SignatureVerifyException, CryptoException {
        try {
            // ISO-8859-1 maps each char to one byte, for example "A" to 0x41. Characters above
            // U+00FF become '?' and will not match signed bytes that were produced in another
            // encoding.
            return verifySignature(toSignString.getBytes("iso8859-1"), signedDataString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Every Java platform must support ISO-8859-1, so this is not expected to run. If it does,
        // the trace is printed and null is returned instead of a certificate.
        return null;
    }

    /**
     * 获取p7数字签名中的摘要信息
     *
     * @throws SignatureVerifyException
     * @throws CryptoException
     */
    public static byte[] fetchEncryptedDigest(String toSignString, String signedDataString)
            throws SignatureVerifyException, CryptoException {
        // Unlike the String overload of verifySignature, this uses the platform default charset.
        // The same text can give different bytes, and a different verification outcome, on JVMs
        // with different defaults.
        byte[] oriData = toSignString.getBytes();
        byte[] pkcs7 = null;
        if (!signedDataString.startsWith("M")) { // hex string encoded p7signature
            pkcs7 = DERUtils.HexStringToBytes(signedDataString);
        } else { // pem string encoded p7signature
            pkcs7 = Base64.decode(signedDataString);
        }
        SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
        // Returns the raw signature value taken from the SignerInfo, and only after it has
        // verified against the content. These are the bytes carried in the message, not a freshly
        // computed hash.
        return signerAndEncryptedDigest.getEncryptedDigest();
    }

    /**
     * Maps each OID to a short name and joins them as "<digest>with<cipher>". For example, ID_SHA1
     * with ID_RSA gives "SHA1withRSA", and ID_SM3 with ID_SM3withSM2 gives "SM3withSM2". An
     * unrecognized OID keeps its dotted string, and the joined name is passed to
     * Signature.getInstance unchanged.
     */
    private static String getDigestAlgorithm(String digestAlgorithm, String digestEncryptionAlgorithm) {
        String da = digestAlgorithm;
        String dea = digestEncryptionAlgorithm;
        if (digestAlgorithm.equals(ID_MD5)) {
            da = "MD5";
        } else if (digestAlgorithm.equals(ID_MD2)) {
            da = "MD2";
        } else if (digestAlgorithm.equals(ID_SHA1)) {
            da = "SHA1";
        } else if (digestAlgorithm.equals(ID_SM3)) {
            da = "SM3";
        }

        if (digestEncryptionAlgorithm.equals(ID_RSA)) {
            dea = "RSA";
        } else if (digestEncryptionAlgorithm.equals(ID_DSA)) {
            dea = "DSA";
        } else if (digestEncryptionAlgorithm.equals(ID_SM2)) {
            dea = "SM2";
        } else if (digestEncryptionAlgorithm.equals(ID_SM3withSM2)) {
            dea = "SM2";
        }
        return da + "with" + dea;
    }

    /**
     * 验证签名
     *
     * @param oriData 签名原文
     * @param pkcs7   p7签名值
     * @return 验证通过后返回签名证书及签名值，否则抛出异常
     * @throws CryptoException
     * @throws SignatureVerifyException
     */
    public static SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] oriData, byte[] pkcs7) throws SignatureVerifyException, CryptoException {
        com.obrenor.cert.X509Certificate signCert = null;

        ASN1InputStream din = new ASN1InputStream(pkcs7);
        DERObject pkcs = null;

        try {
            // Only the first DER object in the buffer is read; any bytes after it are not
            // examined.
            pkcs = din.readObject();
        } catch (IOException e) {
            // Structural problems raise the unchecked SecurityException rather than the declared
            // exceptions. Callers that catch only CryptoException and SignatureVerifyException
            // will not intercept these.
            throw new SecurityException("can't decode PKCS7SignedData object");
        }

        if (!(pkcs instanceof ASN1Sequence)) {
            throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
        }

        ContentInfo content = ContentInfo.getInstance(pkcs);

        // signedData comes from PKCSObjectIdentifiers. Any other PKCS#7 content type is rejected
        // here, with its OID shown in the message.
        if (!content.getContentType().equals(signedData)) {
            throw new SecurityException("Not a valid PKCS#7 signed-data object - wrong header " + content.getContentType().getId());
        }

        SignedData data = SignedData.getInstance(content.getContent());

        // The signer's certificate must be among those carried in the message, because no outside
        // store is consulted. If any entry fails to parse, the whole call aborts with
        // CryptoException.
        Collection certs = new ArrayList();
        if (data.getCertificates() != null) {
            Enumeration ec = ASN1Set.getInstance(data.getCertificates()).getObjects();
            while (ec.hasMoreElements()) {
                try {
                    certs.add(new com.obrenor.cert.X509Certificate(X509CertificateStructure.getInstance(ec.nextElement())));
                } catch (CertificateParsingException e) {
                    throw new CryptoException(e);
                }
            }
        }

        cn.tca.TopBasicCrypto.asn1.pkcs.ContentInfo contentInfo = data.getContentInfo();
        DEREncodable dEREncodable = contentInfo.getContent();
        // A null content means a detached signature, and the caller's bytes stay in use. Otherwise
        // the embedded octets become the data that is verified.
        if (dEREncodable != null) {
            DEROctetString dEROctetString = (DEROctetString) dEREncodable;
            byte[] embeddedData = dEROctetString.getOctets();
            // When the caller passes data and the message also embeds content, the two must be
            // equal byte for byte. When the caller passes null, the embedded content is adopted
            // without comparison.
            if (oriData != null && !Arrays.equals(oriData, embeddedData)) {
                throw new SignatureVerifyException("Signature verify failed, the original data does not match the content of the signature.");
            }
            oriData = embeddedData;
        }

        ASN1Set signerinfos = data.getSignerInfos();
        // The size must be exactly 1, so a message with no SignerInfo is rejected here as well.
        if (signerinfos.size() != 1) {
            throw new SecurityException("This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
        }

        SignerInfo signerInfo = SignerInfo.getInstance(signerinfos.getObjectAt(0));
        IssuerAndSerialNumber isAnds = signerInfo.getIssuerAndSerialNumber();
        // The serial number and the issuer name together identify the signer's certificate within
        // the collected list.
        BigInteger serialNumber = isAnds.getCertificateSerialNumber().getValue();
        X509Principal issuer = new X509Principal(isAnds.getName());

        Iterator              i = certs.iterator();
        while (i.hasNext()) {
            com.obrenor.cert.X509Certificate cert = (com.obrenor.cert.X509Certificate)i.next();

            // Both fields must match. A certificate with the right serial but a different issuer
            // is skipped, and the first full match ends the search.
            if (serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerDN())) {
                signCert = cert;
                break;
            }
        }
        if (signCert == null) {
            // The serial is printed in hexadecimal; for example, 255 appears as "ff".
            throw new SecurityException("Can't find signing certificate with serial " + serialNumber.toString(16));
        }

        String digestAlgorithm = signerInfo.getDigestAlgorithm().getObjectId().getId(); // 1.2.840.113549.2.5 - md5
        byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
        String digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId(); // 1.2.840.113549.1.1.1 - rsa - PKCS #1
        try {
            // The algorithm name comes from the SignerInfo's own OIDs, so the message itself
            // decides which digest and cipher are used.
            Signature sig = Signature.getInstance(getDigestAlgorithm(digestAlgorithm, digestEncryptionAlgorithm));
            sig.initVerify(signCert.getPublicKey());
            // This null check comes after key setup but before update. A detached message verified
            // with null data from the caller ends here with CryptoException.
            if (oriData == null) {
                throw new CryptoException("Unable to get the original data to be signed.");
            }
            // The signature is computed over the content bytes directly.
            sig.update(oriData);
            // A mismatch makes verify return false rather than throw. The exception built here
            // carries the signer certificate, so callers can report who signed.
            if (!sig.verify(encryptedDigest)) {
                SignatureVerifyException e = new SignatureVerifyException("Signature verify failed, plaintext may be falsified. Signer is [" + signCert.getSubjectDNString() + "]");
                e.setSigner(signCert);
                throw e;
            }
            // The result bundles the certificate, the signature value and the bytes that were
            // actually verified, which may be the embedded content rather than the caller's data.
            SignerAndEncryptedDigest signerAndEncryptedDigest = new SignerAndEncryptedDigest();
            signerAndEncryptedDigest.setSigner(signCert);
            signerAndEncryptedDigest.setEncryptedDigest(encryptedDigest);
            signerAndEncryptedDigest.setOriData(oriData);
            return signerAndEncryptedDigest;
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (SignatureException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Runs two sample checks. The first verifies a Base64 message against UTF-8 bytes through
     * verifySignature. The second passes a decoded message straight to verifyAndParsePkcs7.
     * Results are discarded, so a failure shows only as a thrown exception.
     */
    public static void main(String[] args) throws UnsupportedEncodingException, SignatureVerifyException, CryptoException {
        byte[] toSign = "证券业务电子签名约定书(ID=2,版本号=2012版);证券交易委托代理协议书(ID=3,版本号=2012版);网上委托协议书(ID=6,版本号=2012版);网上开户约定书(ID=32,版本号=1);".getBytes("UTF-8");
        verifySignature(toSign,
                "MIIEUwYJKoZIhvcNAQcCoIIERDCCBEACAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCAzAwggMsMIICFKADAgECAgQqsoLwMA0GCSqGSIb3DQEBBQUAMD8xCzAJBgNVBAYTAkNOMRIwEAYDVQQKDAlDU0RDIFRlc3QxHDAaBgNVBAMME09wZXJhdGlvbiBDQTAxIFRlc3QwHhcNMTQwMzI1MDUyNTMzWhcNMTUwMzI1MDUyNTMzWjBQMQswCQYDVQQGEwJDTjESMBAGA1UECgwJQ1NEQyBUZXN0MRQwEgYDVQQLDAtDdXN0b21lcnMwMTEXMBUGA1UEAwwOQ0AxQDEwMDAwMzYxNTYwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBANiSSrUfI+qTX/Pt8YFSxUX2IeyTNSkX6g57QwON8EeyNZSi/bqzt//WWJUjSxcUQHIelZpwR4vLE6rJmrChD5i86GdRSdSCx7shZG1D815ADkwegZqwQNMUtmFWUr7/etHaKCpsq61PTyHYlj8fnbYFoCKEyLzeI/UZddqbgHShAgMBAAGjgaIwgZ8wEQYJYIZIAYb4QgEBBAQDAgWgMAkGA1UdEwQCMAAwUwYDVR0fBEwwSjBIoEagRKRCMEAxCzAJBgNVBAYTAkNOMRIwEAYDVQQKDAlDU0RDIFRlc3QxDDAKBgNVBAsMA2NybDEPMA0GA1UEAwwGY3JsMTAwMAsGA1UdDwQEAwIGwDAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwDQYJKoZIhvcNAQEFBQADggEBAKAWD2JKTeLPJN4VyXSz55aLvPgll29YWFi2kXosdrBPuX/nL/RRJY0QsfR/O7ujK4Efiup5JZKc0HHEri2w/1Ez7YxfZKZDPemB5MjstxTypRdfe18eG+gqFEN8fnIaUReym44N13/ZEG3N6GIC74OX/L6DQ+TKwSXuyyjXCeLcZjCI/dBgPnr/2pycQMlJYs/y/V25Tzt1xqMOZc4DVL+dnhl3ma6mzEcoag5ycYdmW5Kut2bz+E8g4fBaWMnOY6X+xFygWpV2vOJE776VpEv14MJY3XAaZK7mG9n07NYtE1ncMv/oM6j/uYbKOpk+9xikRfR1SMBzZr/Uce7V7UUxgewwgekCAQEwRzA/MQswCQYDVQQGEwJDTjESMBAGA1UECgwJQ1NEQyBUZXN0MRwwGgYDVQQDDBNPcGVyYXRpb24gQ0EwMSBUZXN0AgQqsoLwMAkGBSsOAwIaBQAwDQYJKoZIhvcNAQEBBQAEgYB4LqrPQ4Oc5c9hZCkW0cJYfCvfsNd8F7U2zOK3iZn3PiBFGiGnTN7HhPe4xTiJMRrTIFNbSFNqqO9rmENzXIgeNxzuvMk1oTeCjsxMprVqtHRHXo5APORaI0/fOb319+BKGFr4lDBcRoqRjyNZ5kNF9HLnUs+cuNCJZ8EsKQqaxg==");

        // These bytes use the platform default charset, so whether they equal any embedded content
        // depends on the JVM running this.
        byte[] oriData = "小王于2006年12月13日提款10万元".getBytes();
        byte[] pkcs7= Base64.decode("MIIDUAYJKoZIhvcNAQcCoIIDQTCCAz0CAQExDjAMBggqgRzPVQGDEQUAMDcGCSqG"
                + "SIb3DQEHAaAqBCjlsI/njovkuo4yMDA25bm0MTLmnIgxM+aXpeaPkOasvjEw5LiH5YWD"
                + "oIICDDCCAggwggGsoAMCAQICFDTdTxYkZhdzYwiprwL7KJbdehP2MAwGCCqBHM9VAYN1"
                + "BQAwWjEZMBcGA1UEAwwQR2xvZG9uIFVzZXIgQ0EgMjEfMB0GA1UECwwWR2xvZG9uIFNl"
                + "Y3VyaXR5IENlbnRlcjEPMA0GA1UECgwGR2xvZG9uMQswCQYDVQQGEwJDTjAeFw0xNDA2"
                + "MjYwODU3NTlaFw0xNTA2MjYwODU3NTlaMEsxGDAWBgNVBAMMD3Rlc3QtbG9uZ3l1dGlu"
                + "ZzERMA8GA1UECwwIVXNlcl9DQTIxDzANBgNVBAoMBkdsb2RvbjELMAkGA1UEBgwCQ04w"
                + "WTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASZE4lm0cbP+9vj7WHHhfy42aB0WOy/grl5"
                + "sQjriNkxGNb5r2OBwJcpHHhEinNYC/HSBuTWcUdhS0UIDGx5YsK5o10wWzAMBgNVHRME"
                + "BTADAQH/MAsGA1UdDwQEAwIGwDAfBgNVHSMEGDAWgBT8R2Yi0iNEP43W6LKdFQTvVCdH"
                + "IDAdBgNVHQ4EFgQUC1GFz3RL3C5v7UQk+uDqulF0XIowDAYIKoEcz1UBg3UFAANIADBF"
                + "AiEA3hrjmYD+O/IbQyRhIa+k7gcRou7hIj1BX9+77XkbfvoCIHrWxtvpxIoMJpCrJgXu"
                + "a9hz+0bqLcJq3RmW551QO+fuMYHeMIHbAgEBMHIwWjEZMBcGA1UEAwwQR2xvZG9uIFVz"
                + "ZXIgQ0EgMjEfMB0GA1UECwwWR2xvZG9uIFNlY3VyaXR5IENlbnRlcjEPMA0GA1UECgwG"
                + "R2xvZG9uMQswCQYDVQQGEwJDTgIUNN1PFiRmF3NjCKmvAvsolt16E/YwDAYIKoEcz1UB"
                + "gxEFADAMBggqgRzPVQGCLQUABEYwRAIgPOVjKmuZ11S4nVNnHhPXy58x57rgdKFGPLzf"
                + "MT+GASICIIr4LK28f3h6+gZ+syXs2KMwlnW3SDfGo6rs7bIYoTY1");

        // Calls the parser directly, bypassing the hex or Base64 detection. The returned bundle is
        // ignored.
        verifyAndParsePkcs7(oriData, pkcs7);
    }

}
