/*
 * Decodes a DER PKCS#7 ContentInfo holding SignedData and checks its signatures. The constructor
 * fills the certificate, CRL, signer and digest-algorithm lists plus any embedded content. verify
 * walks the signers, finds each one's certificate through getSignCert, and checks the signature
 * over the embedded content or, when detached, the bytes the caller passes. The index accessors
 * read the same lists in decode order. A static block registers an extra provider when the class
 * loads.
 */
package com.obrenor.security.pkcs;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.ASN1Set;
import cn.tca.TopBasicCrypto.asn1.DEREncodable;
import cn.tca.TopBasicCrypto.asn1.DERObject;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.Attribute;
import cn.tca.TopBasicCrypto.asn1.cms.AttributeTable;
import cn.tca.TopBasicCrypto.asn1.pkcs.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.pkcs.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.asn1.pkcs.SignedData;
import cn.tca.TopBasicCrypto.asn1.pkcs.SignerInfo;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.asn1.x509.TBSCertList;
import cn.tca.TopBasicCrypto.asn1.x509.X509CertificateStructure;
import cn.tca.TopBasicCrypto.jce.X509Principal;
import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.x509.AlgorithmId;

import com.obrenor.security.cert.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class PKCS7 {

    /**
     * Any exception raised while parsing, such as the cast below failing when embedded content is
     * not an OCTET STRING, is rethrown as one SecurityException.
     */
    public PKCS7(byte[] pkcs7) {
        try {
            ASN1InputStream din = new ASN1InputStream(pkcs7);
            DERObject pkcs = din.readObject();
            ContentInfo content = ContentInfo.getInstance(pkcs);

            content.getContentType();

            SignedData data = SignedData.getInstance(content.getContent());

            ASN1Set digestAlgSet = data.getDigestAlgorithms();

            // Each set in SignedData may be absent; the null test in every loop condition leaves
            // the matching list empty instead of failing.
            for (int i = 0; (digestAlgSet != null) && (i < digestAlgSet.size()); i++) {

                AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(digestAlgSet.getObjectAt(i));
                digestAlg.add(algId);
            }

            ASN1Set certSet = data.getCertificates();
            for (int i = 0; (certSet != null) && (i < certSet.size()); i++) {
                X509CertificateStructure x509 = X509CertificateStructure.getInstance(certSet.getObjectAt(i));

                certs.add(new X509Certificate(x509));
            }

            ASN1Set crlSet = data.getCRLs();
            for (int i = 0; (crlSet != null) && (i < crlSet.size()); i++) {
                TBSCertList crl = TBSCertList.getInstance(crlSet.getObjectAt(i));
                crls.add(crl);
            }
            ASN1Set signerSet = data.getSignerInfos();
            for (int i = 0; (signerSet != null) && (i < signerSet.size()); i++) {
                SignerInfo signer = SignerInfo.getInstance(signerSet.getObjectAt(i));
                signers.add(signer);

            }
            ContentInfo contentInfo = data.getContentInfo();
            DEREncodable dEREncodable = contentInfo.getContent();
            // Absent encapsulated content leaves originalData null, which marks the message as
            // detached and makes verify use the caller's bytes.
            if (dEREncodable != null) {
                DEROctetString dEROctetString = (DEROctetString) dEREncodable;
                originalData = dEROctetString.getOctets();
            }
        } catch (Exception e) {
            throw new SecurityException("can't decode PKCS7SignedData object");
        }

    }

    /**
     * Returns the certificate of the last signer checked when every signer passes, or null as soon
     * as one fails, or when there are no signers. A non-null data must equal any embedded content;
     * a detached message needs data.
     */
    public X509Certificate verify(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        X509Certificate signCert = null;
        Iterator signerIterator = signers.iterator();
        while (signerIterator.hasNext()) {
            SignerInfo signerInfo = (SignerInfo) signerIterator.next();

            signCert = getSignCert(signerInfo);
            if (signCert == null) {
                throw new SecurityException("Can't find signing certificate!");
            }

            String digestAlgorithm = signerInfo.getDigestAlgorithm().getObjectId().getId();
            String digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

            String signAlgorithmName = getSignAlgorithm(digestAlgorithm, digestEncryptionAlgorithm);
            byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
            Signature signature = Signature.getInstance(signAlgorithmName);
            signature.initVerify(signCert.getPublicKey());

            // Embedded content takes precedence over the argument.
            byte[] content = originalData != null ? originalData : data;
            if (content == null) {
                throw new SecurityException("No original data found!");
            }
            // Since content is either data or originalData, this only trips when both exist and
            // differ.
            if (data != null && !Arrays.equals(data, content)) {
                signCert = null;
                break;
            }
            ASN1Set signedAttributes = signerInfo.getAuthenticatedAttributes();
            if (signedAttributes != null) {
                // the signature covers the signed attributes, whose message digest must be the content's
                Attribute messageDigest = new AttributeTable(signedAttributes).get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
                // The digest OID is turned into an algorithm name through AlgorithmId before
                // hashing. A missing messageDigest attribute fails the signer; otherwise its first
                // value is compared.
                byte[] digest = MessageDigest.getInstance(AlgorithmId.get(digestAlgorithm).toString()).digest(content);
                if (messageDigest == null || !Arrays.equals(digest,
                        ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets())) {
                    signCert = null;
                    break;
                }
                // The DER encoding of the attribute set itself is fed in, so the verified bytes
                // begin with a SET tag.
                signature.update(signedAttributes.getDEREncoded());
            } else {
                signature.update(content);
            }
            if (!signature.verify(encryptedDigest)) {
                signCert = null;
                break;
            }
        }
        return signCert;
    }

    /**
     * Scans the embedded certificates in order and returns the first whose serial number and
     * issuer both match the signer's, or null. A certificate with the right serial from another
     * issuer is skipped.
     */
    public X509Certificate getSignCert(SignerInfo signerInfo) {
        X509Certificate signCert = null;
        IssuerAndSerialNumber isAnds = signerInfo.getIssuerAndSerialNumber();
        BigInteger serialNumber = isAnds.getCertificateSerialNumber().getValue();
        X509Principal issuer = new X509Principal(isAnds.getName());
        Iterator certIterator = certs.iterator();
        while (certIterator.hasNext()) {
            X509Certificate cert = (X509Certificate) certIterator.next();
            if (cert.getSerialNumber().equals(serialNumber)
                    && cert.getIssuerDN().equals(issuer)) {
                signCert = cert;
                break;
            }
        }
        return signCert;
    }

    /**
     * Builds a name as digest, then "with", then cipher, translating the listed OIDs. An unlisted
     * OID stays as its dotted string. For example 2.16.840.1.101.3.4.2.1 with 1.2.840.113549.1.1.1
     * gives SHA256withRSA.
     */
    private String getSignAlgorithm(String digestAlgorithm, String digestEncryptionAlgorithm) {

        String da = digestAlgorithm;
        String dea = digestEncryptionAlgorithm;
        if (digestAlgorithm.equals("1.2.840.113549.2.5")) {
            da = "MD5";
        } else if (digestAlgorithm.equals("1.2.840.113549.2.2")) {
            da = "MD2";
        } else if (digestAlgorithm.equals("1.3.14.3.2.26")) {
            da = "SHA1";
        } else if (digestAlgorithm.equals("2.16.840.1.101.3.4.2.1")) {
            da = "SHA256";
        } else if (digestAlgorithm.equals("1.2.156.10197.1.401")) {
            da = "SM3";
        } else if (digestAlgorithm.equals("1.2.156.10197.1.401.1")) {
            da = "SM3";
        } else if (digestAlgorithm.equals("1.2.156.10197.1.401.2")) {
            da = "SM3";
        }

        if (digestEncryptionAlgorithm.equals("1.2.840.113549.1.1.1")) {
            dea = "RSA";
        } else if (digestEncryptionAlgorithm.equals("1.2.840.10040.4.1")) {
            dea = "DSA";
        } else if (digestEncryptionAlgorithm.equals("1.2.156.10197.1.301")) {
            dea = "SM2";
        }
        return new StringBuilder(da).append("with").append(dea).toString();
    }

    /**
     * Walks the certificates to position i, counting from 0. For a negative or too-large i the
     * loop runs out and the last certificate comes back; an empty list gives null.
     */
    public X509Certificate getSignCert(int i) {
        X509Certificate cert = null;
        Iterator it = certs.iterator();
        int cur = 0;
        while (it.hasNext()) {
            cert = (X509Certificate) it.next();
            if (cur == i) {
                break;
            }
            cur++;
        }
        return cert;
    }

    public int getSignCertSize() {
        return certs.size();
    }

    /**
     * Same walk over the signers: the last signer for an out-of-range i, null when empty.
     */
    public SignerInfo getSignerInfo(int i) {
        SignerInfo signer = null;
        Iterator it = signers.iterator();
        int cur = 0;
        while (it.hasNext()) {
            signer = (SignerInfo) it.next();
            if (cur == i) {
                break;
            }
            cur++;
        }
        return signer;
    }

    public int getSignInfoSize() {
        return signers.size();
    }

    /**
     * A copy is returned so callers cannot change the bytes verify checks.
     */
    public byte[] getContent() {
        return originalData == null ? null : originalData.clone();
    }

    public boolean isDetached() {
        return (originalData == null);
    }

    /**
     * Set only by the constructor; null means detached.
     */
    private byte[] originalData = null;

    /**
     * Filled once by the constructor in decode order; certs feeds both getSignCert methods and
     * signers drives verify.
     */
    private Collection certs = new ArrayList();
    private Collection crls = new ArrayList();
    private Collection signers = new ArrayList();
    private Collection digestAlg = new ArrayList();

    static {
        // Runs once at class load, before any verify asks Signature or MessageDigest for an
        // algorithm by name. addProvider appends it to the preference list and does nothing if a
        // provider with the same name is already installed.
        Security.addProvider(new TopSMProvider());
    }
}
