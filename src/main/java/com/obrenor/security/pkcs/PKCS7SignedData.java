package com.obrenor.security.pkcs;

import cn.tca.TopBasicCrypto.asn1.DERNull;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cert.jcajce.JcaCertStore;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.CMSProcessableByteArray;
import cn.tca.TopBasicCrypto.cms.CMSSignedDataGenerator;
import cn.tca.TopBasicCrypto.operator.DefaultDigestAlgorithmIdentifierFinder;
import cn.tca.TopBasicCrypto.operator.DefaultSignatureAlgorithmIdentifierFinder;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;

import com.obrenor.cms.jcajce.EasySignerInfoGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A PKCS #7 SignedData made with an RSA private key of a named provider. The
 * SignedData includes the signed data and the given certificates (the first
 * one is the signer's), and has one SignerInfo without signed attributes.
 */
public class PKCS7SignedData {
	private X509Certificate[] certificates;
	private Signature signature;
	private AlgorithmIdentifier digestAlgId;
	/**
	 * The whole content is kept in memory, because the SignedData encapsulates it beside the
	 * signature.
	 */
	private ByteArrayOutputStream content = new ByteArrayOutputStream();

	/**
	 * @param privateKey
	 *            The private key of the signer
	 * @param certificates
	 *            The certificate chain, the signer's certificate first
	 * @param hashAlgorithm
	 *            The digest name, e.g. "SHA1"
	 * @param provider
	 *            The name of the provider which signs with the private key
	 */
	public PKCS7SignedData(PrivateKey privateKey, X509Certificate[] certificates,
			String hashAlgorithm, String provider) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException {
		// "SHA256" gives "SHA256withRSA"; the digest identifier is derived from that same name, so
		// both always agree.
		String signatureAlgorithm = hashAlgorithm + "withRSA";
		this.certificates = certificates;
		this.signature = Signature.getInstance(signatureAlgorithm, provider);
		this.signature.initSign(privateKey);
		this.digestAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(
				new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm));
	}

	public void update(byte[] buf, int off, int len) throws SignatureException {
		signature.update(buf, off, len);
		content.write(buf, off, len);
	}

	public byte[] getEncoded() throws SignatureException, OperatorCreationException,
			CertificateEncodingException, CMSException, IOException {
		// The SignerInfo names plain rsaEncryption with NULL parameters, not the combined
		// signature algorithm.
		AlgorithmIdentifier signatureAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// certificates[0] must be the signer. sign() resets the Signature, so call this once,
		// after all updates.
		generator.addSignerInfoGenerator(new EasySignerInfoGenerator(certificates[0], digestAlgId,
				signatureAlgId, signature.sign()));
		generator.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
		// true embeds the content in the SignedData.
		return generator.generate(new CMSProcessableByteArray(content.toByteArray()), true).getEncoded();
	}
}
