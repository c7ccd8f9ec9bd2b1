/*
 * Wraps a parsed CMS EnvelopedData and recovers its plaintext in two ways. One path lets the
 * library find the recipient that matches a certificate and decrypts with a private key through
 * the provider named BC. The other path walks the raw recipient infos itself and hands each
 * key-transport recipient's id and encrypted key to a caller-supplied decryptor. It then decrypts
 * the content with a JCA Cipher, using two static OID-to-name maps to pick the key algorithm and
 * the cipher transformation. The remaining getters delegate to the wrapped object.
 */
package com.obrenor.asn1.cms;

import cn.tca.TopBasicCrypto.asn1.ASN1Null;
import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.ASN1Set;
import cn.tca.TopBasicCrypto.asn1.DEREncodable;
import cn.tca.TopBasicCrypto.asn1.cms.AttributeTable;
import cn.tca.TopBasicCrypto.asn1.cms.EncryptedContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.EnvelopedData;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.cms.KeyTransRecipientInfo;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientInfo;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.CMSEnvelopedData;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.KeyTransRecipientId;
import cn.tca.TopBasicCrypto.cms.RecipientId;
import cn.tca.TopBasicCrypto.cms.RecipientInformation;
import cn.tca.TopBasicCrypto.cms.RecipientInformationStore;
import cn.tca.TopBasicCrypto.cms.jcajce.JceKeyTransEnvelopedRecipient;

import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;
import com.obrenor.security.pkcs.CMSEnvelopedDataGenerator;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("unchecked")
public class CMSEnvelopedDataEx {

    /**
     * The wrapped library object; the getters and the certificate-based path read from it.
     */
    private CMSEnvelopedData envelopedData;
	/** Base Cipher Names */
	protected static final Map BASE_CIPHER_NAMES = new HashMap();
	/** Cipher alg names */
	protected static final Map CIPHER_ALG_NAMES = new HashMap();

	static {
		BASE_CIPHER_NAMES.put("1.2.156.10197.1.104", "SM4");// sm4
		BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.DES_EDE3_CBC, "DESEDE");// des.ede3-cbc
		BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.AES128_CBC, "AES");// aes128-cbc
		BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.AES192_CBC, "AES");// aes192-cbc
		BASE_CIPHER_NAMES.put(CMSEnvelopedDataGenerator.AES256_CBC, "AES");// aes256-cbc

        // The same OIDs mapped to full Cipher transformations; SM4 maps to a bare name but is
        // rejected before any Cipher is built.
        CIPHER_ALG_NAMES.put("1.2.156.10197.1.104", "SM4");// sm4
		CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.DES_EDE3_CBC, "DESEDE/CBC/PKCS5Padding");// des.ede3-cbc
		CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.AES128_CBC, "AES/CBC/PKCS5Padding");// aes128-cbc
		CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.AES192_CBC, "AES/CBC/PKCS5Padding");// aes192-cbc
		CIPHER_ALG_NAMES.put(CMSEnvelopedDataGenerator.AES256_CBC, "AES/CBC/PKCS5Padding");// aes256-cbc

	}

	public CMSEnvelopedDataEx(byte[] bytes) throws CMSException {
		this(new CMSEnvelopedData(bytes));
	}
	
	public CMSEnvelopedDataEx(CMSEnvelopedData ed) {
	   this.envelopedData = ed;
	}

	public byte[] getEncoded() throws IOException {
		return envelopedData.getEncoded();
	}

	public String getEncryptionAlgOID() {
		return envelopedData.getEncryptionAlgOID();
	}

	public byte[] getEncryptionAlgParams() {
	  return envelopedData.getEncryptionAlgParams();
	}

	public AttributeTable getUnprotectedAttributes() {
		return envelopedData.getUnprotectedAttributes();
	}

	public byte[] getContent(X509Certificate cert, PrivateKey privateKey) throws CMSException {
		RecipientInformationStore recipients = envelopedData.getRecipientInfos();
		Collection c = recipients.getRecipients();
		Iterator it = c.iterator();
		// Returns the content for the first recipient whose identifier matches cert, in the
		// store's iteration order, or null if none matches.
		while (it.hasNext()) {
			RecipientInformation recipient = (RecipientInformation) it.next();
			RecipientId rid = recipient.getRID();
			if (rid.match(cert)) {
				// Key unwrapping and content decryption both run on the provider named "BC", which
				// must be registered with JCA.
				return recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey).setProvider("BC"));
			}
		}
		return null;
	}
	
    public byte[] getContent(CMSEnvelopedAsymmetricDecryptor decryptor) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException,
            InvalidAlgorithmParameterException, CMSException, IllegalBlockSizeException, BadPaddingException {

        // Re-reads the ASN.1 structure rather than using the library's recipient store, so that
        // each key-transport entry's raw encrypted key and algorithm can be passed to the
        // decryptor.
        EnvelopedData envelopeddata = EnvelopedData.getInstance(this.envelopedData.getContentInfo().getContent());
        ASN1Set asn1set = envelopeddata.getRecipientInfos();
        EncryptedContentInfo encryptedcontentinfo = envelopeddata.getEncryptedContentInfo();
        // The whole ciphertext is read into memory once and reused for whichever recipient
        // succeeds.
        byte[] encryptedContent = encryptedcontentinfo.getEncryptedContent().getOctets();
        // Recipients are tried in encoded order; the first one the decryptor accepts and unwraps
        // to a non-null key decides the result.
        for (int i = 0; i != asn1set.size(); i++) {
            RecipientInfo recipientinfo = RecipientInfo.getInstance(asn1set.getObjectAt(i));
            DEREncodable info = recipientinfo.getInfo();
            if (info instanceof KeyTransRecipientInfo) {
                KeyTransRecipientInfo keytransrecipientinfo = (KeyTransRecipientInfo) info;

                byte[] encryptedKey = keytransrecipientinfo.getEncryptedKey().getOctets();
                AlgorithmIdentifier keyEncAlg = keytransrecipientinfo.getKeyEncryptionAlgorithm();

                String encAlgId = encryptedcontentinfo.getContentEncryptionAlgorithm().getObjectId().getId();
                // An unmapped OID passes through as its dotted string for both names, which leaves
                // JCA to resolve it by OID.
                String algBaseName = BASE_CIPHER_NAMES.get(encAlgId) == null ? encAlgId : (String) BASE_CIPHER_NAMES.get(encAlgId);
                String algCipherName = CIPHER_ALG_NAMES.get(encAlgId) == null ? encAlgId : (String) CIPHER_ALG_NAMES.get(encAlgId);

                
                RecipientIdentifier recipientidentifier = keytransrecipientinfo.getRecipientIdentifier();
                RecipientId rid;
                // Per CMS, a tagged identifier is a subjectKeyIdentifier octet string, and an
                // untagged one is the issuer name plus serial number.
                if (recipientidentifier.isTagged()) {
                    ASN1OctetString asn1octetstring = ASN1OctetString.getInstance(recipientidentifier.getId());
                    rid = new KeyTransRecipientId(asn1octetstring.getOctets());
                } else {
                    IssuerAndSerialNumber issuerandserialnumber = IssuerAndSerialNumber.getInstance(recipientidentifier.getId());
                    rid = new KeyTransRecipientId(issuerandserialnumber.getName(), issuerandserialnumber.getSerialNumber().getValue());
                }
                if (decryptor.interested(rid, keyEncAlg)) {
                    // algBaseName tells the decryptor which secret-key algorithm to build from the
                    // unwrapped bytes; if it returns null, this recipient is skipped and the loop
                    // moves on.
                    Key sKey=decryptor.decrypt(encryptedKey, algBaseName);
                    if(sKey!=null){
                        
                        // SM4 content is rejected here, after the key has already been unwrapped,
                        // so the caller gets an exception rather than null.
                        if(encAlgId.equalsIgnoreCase("1.2.156.10197.1.104")){
                            throw new UnsupportedOperationException("sm4 not supported.");
                        }else{
                            Cipher cipher = Cipher.getInstance(algCipherName, "BC");
                            DEREncodable parameters = encryptedcontentinfo.getContentEncryptionAlgorithm().getParameters();
                            // When parameters are present, BC's AlgorithmParameters for the OID
                            // are decoded from their DER form, which carries the IV for CBC modes.
                            if (parameters != null && !(parameters instanceof ASN1Null)) {
                                try {
                                    AlgorithmParameters algorithmparameters = AlgorithmParameters.getInstance(encAlgId, "BC");
                                    try {
                                        algorithmparameters.init(parameters.getDERObject().getEncoded(), "ASN.1");
                                    } catch (IOException ioexception) {
                                        throw new CMSException("error decoding algorithm parameters.", ioexception);
                                    }
                                    cipher.init(Cipher.DECRYPT_MODE, sKey, algorithmparameters);
                                } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
                                    // If BC has no parameter class for the OID, the listed CBC
                                    // OIDs take the parameters as a raw OCTET STRING IV; any other
                                    // OID rethrows.
                                    if (encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.DES_EDE3_CBC) || encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.IDEA_CBC)
                                            || encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.AES128_CBC)  || encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.AES192_CBC)
                                            ||encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.AES256_CBC)) {
                                        cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(ASN1OctetString.getInstance(parameters).getOctets()));
                                    } else throw nosuchalgorithmexception;
                                }
                            } else if (encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.DES_EDE3_CBC) || encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.IDEA_CBC)
                                    || encAlgId.equals(cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator.CAST5_CBC)) {
                                // With no parameters, these 64-bit block ciphers get an IV of
                                // eight zero bytes; any other algorithm is initialized with the
                                // key alone.
                                cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(new byte[8]));
                            } else
                                cipher.init(Cipher.DECRYPT_MODE, sKey);
                            // For the mapped CBC transformations, doFinal removes PKCS5 padding,
                            // and a padding mismatch surfaces as BadPaddingException.
                            return cipher.doFinal(encryptedContent);
                        }
                    }
                }
            } else {
                // Any recipient that is not key-transport ends the whole search, even if a later
                // entry would have matched.
                throw new UnsupportedOperationException("only supported key trans recipient type.");
            }
        }

        
		
		// Reached when the recipient set is empty, when no recipient was accepted, or when every
		// accepted one unwrapped to null.
		return null;
	}
	
}
