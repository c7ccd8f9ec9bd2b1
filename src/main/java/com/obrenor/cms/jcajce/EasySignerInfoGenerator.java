/*
 * Builds a SignerInfo from a signature computed elsewhere rather than signing locally. The caller
 * supplies the signer certificate, the digest and signature algorithm identifiers and the finished
 * signature bytes. generate() identifies the signer by the issuer and serial number taken from the
 * certificate and packs the stored values, leaving signed and unsigned attributes absent.
 */
package com.obrenor.cms.jcajce;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.cms.SignerIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.SignerInfo;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.SignerInfoGenerator;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;
import com.obrenor.util.CertUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

public class EasySignerInfoGenerator extends SignerInfoGenerator {

	private X509Certificate _cert = null;
	private AlgorithmIdentifier _digestAlgId = null;
	private AlgorithmIdentifier _signatureAlgId = null;
	private byte[] _signature = null;

	public EasySignerInfoGenerator(X509Certificate cert,
			AlgorithmIdentifier digestAlgId, AlgorithmIdentifier signatureAlgId,
			byte[] signature) throws OperatorCreationException {
		// The superclass gets only nulls, so this class overrides the digest-algorithm,
		// output-stream and generate methods the CMS builder calls.
		super(null, null, null, true);
		
		this._cert = cert;
		this._digestAlgId = digestAlgId;
		this._signatureAlgId = signatureAlgId;
		this._signature = signature;
	}

	/**
	 * Return the digest algorithm identifier to use.
	 */
	public AlgorithmIdentifier getDigestAlgorithm() {
		return _digestAlgId;
	}

	/**
	 * Return a throwaway OutputStream; the signature is supplied precomputed,
	 * so the data written here is not used.
	 */
	public OutputStream getCalculatingOutputStream() {
		return new ByteArrayOutputStream();
	}

	/**
	 * Return a SignerInfo object for the signature represented by this object.
	 */
	public SignerInfo generate(ASN1ObjectIdentifier contentType)
			throws CMSException {
		// contentType is ignored; the signer identifier comes only from the stored certificate.
		IssuerAndSerialNumber issuerSerialNumber = CertUtils.getIssuerAndSerialNumber(_cert);
		
		// With signed attributes null, the supplied signature has to cover the content itself
		// rather than an attribute set.
		return new SignerInfo(new SignerIdentifier(issuerSerialNumber),
				_digestAlgId, null, _signatureAlgId, new DEROctetString(
						_signature), null);
	}	
}
