/*
 * Builds a key-transport RecipientInfo by encrypting the content-encryption key to a recipient's
 * SM2 certificate. generate() identifies the recipient by issuer and serial number, turns the
 * GenericKey into a Key, encrypts its encoded bytes with the SM2 cipher agent and wraps the result
 * under an SM2 algorithm identifier. A static block registers the SM provider when the class
 * loads.
 */
package com.obrenor.cms.jcajce;

import cn.tca.TopBasicCrypto.asn1.DERObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.cms.KeyTransRecipientInfo;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientInfo;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.RecipientInfoGenerator;
import cn.tca.TopBasicCrypto.operator.GenericKey;
import cn.seltezo.security.sm.CipherAgent;
import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.x509.AlgorithmId;

import com.obrenor.util.CertUtils;

import java.security.Key;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Recipient Info Generator for KeyTransfer with SM2
 * 
 */


public class SM2RecipientInfoGenerator implements RecipientInfoGenerator 
{
    /**
     * Read on every generate call for both the recipient identifier and the encryption key.
     */
    private X509Certificate cert;

    static
    {
        // This reads a security property, not the provider list; when it is null a new
        // TopSMProvider is added, and addProvider does nothing if a provider of that name is
        // already installed.
        if(Security.getProperty("TopSM") == null)
            Security.addProvider(new TopSMProvider());
    }
    
    /**
     * create a SM2RecipietInfoGenerator
     * @param x509certificate the recipient cert
     */
    public SM2RecipientInfoGenerator(X509Certificate x509certificate)
    {
        this.cert = x509certificate;
    }

    /**
     * generate a recipientInfo
     * @param key the encryption key 
     */
    public RecipientInfo generate(GenericKey key) throws CMSException
    {
        IssuerAndSerialNumber issuerSerailNumer = CertUtils.getIssuerAndSerialNumber(this.cert);
        RecipientIdentifier recipientIdentifier = new RecipientIdentifier(issuerSerailNumer);

        byte[] encrypedBytes;
        // getKey may throw IllegalArgumentException here, outside the try, so it is not turned
        // into a CMSException.
        byte[] keydata = getKey(key).getEncoded();
        try 
        {
            CipherAgent cipher = CipherAgent.getInstance("SM2");
            // Initialising with the certificate makes the agent encrypt under the certificate's
            // public key.
            cipher.init(Cipher.ENCRYPT_MODE, this.cert);
            encrypedBytes = cipher.doFinal(keydata);
        } catch (Exception ex) 
        {
            // Any cipher failure becomes a CMSException carrying the original message and cause.
            throw new CMSException(ex.getMessage(), ex);
        }
        
        AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.SM2_oid.toString()), null);
        DEROctetString der = new DEROctetString(encrypedBytes);
        KeyTransRecipientInfo info = new KeyTransRecipientInfo(recipientIdentifier, algId, der);
        return new RecipientInfo(info);
    }

    private Key getKey(GenericKey key)
    {
        // A Key passes through unchanged.
        if(key.getRepresentation() instanceof Key)
            return (Key) key.getRepresentation();

        // Raw bytes get the algorithm name ENC; only getEncoded is used afterwards, so the name
        // never reaches the encrypted output.
        if(key.getRepresentation() instanceof byte[])
            return new SecretKeySpec((byte[]) key.getRepresentation(), "ENC");
        
        // Any other representation is rejected.
        throw new IllegalArgumentException("unknown generic key type");
    }
}
