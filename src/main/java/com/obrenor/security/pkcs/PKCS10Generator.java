/*
 * Assembles a PKCS#10 certificate request in two steps: buildCertReqInfo wraps a subject name and
 * public key into the to-be-signed request info, the caller signs that structure, and buildCSR
 * joins it with the signature bytes and the signing algorithm's identifier.
 */
package com.obrenor.security.pkcs;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.DERBitString;
import cn.tca.TopBasicCrypto.asn1.pkcs.CertificationRequest;
import cn.tca.TopBasicCrypto.asn1.pkcs.CertificationRequestInfo;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.asn1.x509.SubjectPublicKeyInfo;
import cn.tca.TopBasicCrypto.asn1.x509.X509Name;

import com.obrenor.security.cert.X509Util;

import java.security.PublicKey;

public class PKCS10Generator {

    /**
     * Reads getEncoded() as a DER SubjectPublicKeyInfo. If that parse throws, the same raw bytes
     * are wrapped under the identifier X509Util gives for the key's algorithm name. No request
     * attributes are set.
     */
    public static CertificationRequestInfo buildCertReqInfo(String subject, PublicKey publicKey) throws Exception {
        SubjectPublicKeyInfo pubKeyInfo = null;
        try {
            pubKeyInfo = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(publicKey.getEncoded()).readObject());
        } catch (Exception e) {
            AlgorithmIdentifier algKey = new AlgorithmIdentifier(X509Util.getAlgorithmOID(publicKey.getAlgorithm()));
            pubKeyInfo = new SubjectPublicKeyInfo(algKey, publicKey.getEncoded());
        }
        return new CertificationRequestInfo(new X509Name(subject), pubKeyInfo, null);
    }

    /**
     * The signature is wrapped as given in a BIT STRING, so it must already be computed over
     * reqInfo.
     */
    public static CertificationRequest buildCSR(CertificationRequestInfo reqInfo, byte[] signature, String algorithm) throws Exception {
        AlgorithmIdentifier algSign = new AlgorithmIdentifier(X509Util.getAlgorithmOID(algorithm));
        return new CertificationRequest(reqInfo, algSign, new DERBitString(signature));
    }
}
