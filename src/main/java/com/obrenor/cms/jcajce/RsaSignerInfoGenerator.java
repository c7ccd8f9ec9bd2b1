/*
 * Signs CMS content with an RSA private key and returns the matching SignerInfo. The CMS builder
 * writes content into the buffer from getCalculatingOutputStream, then generate() signs the whole
 * buffer with SHA1withRSA and identifies the signer by the certificate's issuer and serial number.
 * The buffer is never reset, so a second generate() call signs all bytes written so far; one
 * instance suits one signature.
 */
package com.obrenor.cms.jcajce;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DERObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.cms.SignerIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.SignerInfo;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.SignerInfoGenerator;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;
import cn.seltezo.security.x509.AlgorithmId;
import com.obrenor.util.CertUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class RsaSignerInfoGenerator extends SignerInfoGenerator {

	/**
	 * Holds every content byte in memory until generate runs.
	 */
	private ByteArrayOutputStream _stream = null;
	private PrivateKey _key = null;
	private X509Certificate _cert = null;
	private AlgorithmIdentifier digestAlgId = null;
	private AlgorithmIdentifier signatureAlgId = null;
	
    public RsaSignerInfoGenerator(PrivateKey key, X509Certificate cert) throws OperatorCreationException {
        super(null, null, null, true);
        
        // Checked before any field is set, so a constructed instance always has both key and
        // certificate.
        if(key == null || cert == null){
        	throw new OperatorCreationException("key and cert can not be null");
        }
        
        this._stream = new ByteArrayOutputStream();
        this._key = key;
        this._cert = cert;
	    // Both identifiers come from fixed provider constants and do not depend on the supplied
	    // key.
	    this.digestAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.SHA_oid.toString())); 
	    this.signatureAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.RSAEncryption_oid.toString())); 
    }

    public AlgorithmIdentifier getDigestAlgorithm() 
    {
        return this.digestAlgId;
    }

    public OutputStream getCalculatingOutputStream() 
    {
        return this._stream;
    }
    
	public SignerInfo generate(ASN1ObjectIdentifier contentType) throws CMSException {
	    try 
	    {
	        // With no provider named, the first registered provider offering SHA1withRSA is used.
	        Signature signature = Signature.getInstance("SHA1withRSA");
	        
            signature.initSign(this._key);
            // toByteArray copies the buffer, leaving its contents in place.
            signature.update(_stream.toByteArray());
            byte[] signatureBytes = signature.sign();
            
            IssuerAndSerialNumber issuerSerialNumber = CertUtils.getIssuerAndSerialNumber(_cert);

            // Signed attributes are null, so the signature is computed directly over the raw
            // content bytes.
            return new SignerInfo(new SignerIdentifier(issuerSerialNumber),
                    this.digestAlgId, null, this.signatureAlgId, new DEROctetString(signatureBytes), 
                    null);
	    } catch (NoSuchAlgorithmException ex) {
	    	// Each checked failure is rethrown as CMSException with the cause kept.
	    	throw new CMSException("No Such Algorithm SHA1withRSA", ex);
	    } catch (InvalidKeyException ex) {
			throw new CMSException("Invalid Key", ex);
		} catch (SignatureException ex) {
			throw new CMSException("Calculate signature failed", ex);
		}		
    }
}
