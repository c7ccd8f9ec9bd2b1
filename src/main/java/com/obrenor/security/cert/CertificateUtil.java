/*
 * Gets public keys out of X.509 certificates and matches a pattern against a certificate's subject
 * DN. TopSMProvider is registered when the class loads, before any method runs. Both getPublicKey
 * overloads decode the certificate's SubjectPublicKeyInfo. Keys marked with the SM2 OID become an
 * SM2PublicKey built from the 64-byte point, and all other keys are rebuilt as RSA keys from the
 * modulus and exponent. Any failure is logged at warn level and null is returned.
 */
package com.obrenor.security.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.x509.RSAPublicKeyStructure;
import cn.tca.TopBasicCrypto.asn1.x509.SubjectPublicKeyInfo;
import cn.tca.TopBasicCrypto.asn1.x509.X509CertificateStructure;
import cn.tca.TopBasicCrypto.util.encoders.Base64;
import cn.seltezo.security.sm.SM2PublicKey;
import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obrenor.util.NoMatchingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateUtil {
	private static final Log log;
	static {
		Security.addProvider(new TopSMProvider());
		log = LogFactory.getLog(CertificateUtil.class);
	}
	
	/**
	 * Takes a Base64 DER certificate. Returns null on any failure, and also for an SM2 key whose
	 * bit string is not 65 bytes long.
	 */
	public static PublicKey getPublicKey(String base64Cert){
		PublicKey publicKey = null;
   	 	try{
			ASN1InputStream ain = new ASN1InputStream(Base64.decode(base64Cert));
			ASN1Sequence as = ASN1Sequence.getInstance(ain.readObject());
			X509CertificateStructure x509 = X509CertificateStructure.getInstance(as);
			SubjectPublicKeyInfo spki = x509.getSubjectPublicKeyInfo();
			// SM2 is detected either by the key algorithm OID or by algorithm parameters whose
			// string form equals the SM2 OID, so keys that carry the curve OID in the parameters
			// are also accepted.
			if (spki.getAlgorithmId().getObjectId().getId().equals(AlgorithmId.SM2_oid.toString())
					|| AlgorithmId.SM2_oid.toString().equals(String.valueOf(spki.getAlgorithmId().getParameters()))) {
				byte[] key = spki.getPublicKeyData().getBytes();
				// A 65-byte key is one leading byte followed by the 64-byte X and Y coordinates;
				// the leading byte is dropped before building the key.
				if (key.length == 65) {
					byte[] point = new byte[64];
					System.arraycopy(key, 1, point, 0, 64);
					publicKey = new SM2PublicKey(point);
				}
			} else {
	   	 		// Every non-SM2 key is decoded as an RSAPublicKey structure; a key of another type
	   	 		// fails here and gives null.
	   	 		ASN1Sequence as1 = ASN1Sequence.getInstance(spki.getPublicKey());
	   	 		RSAPublicKeyStructure rsa = new RSAPublicKeyStructure(as1);
	   	 		if (rsa!=null) {
	   	 			BigInteger n = rsa.getModulus();
		   	 		BigInteger e = rsa.getPublicExponent();
			 		RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(n,e);
			 		publicKey = KeyFactory.getInstance("RSA").generatePublic(pubkeyspec);
	   	 		}
			}
	   	 }catch(Exception e){
	   	 	log.warn("Get RSA Public Key Failed["+e.getMessage()+"]",e);
	   	 }
		return publicKey;
	}
	
	/**
	 * Same logic as the String overload but works on an already parsed sequence, and it also
	 * accepts a bare 64-byte SM2 point.
	 */
	public static PublicKey getPublicKey(ASN1Sequence as){
		PublicKey publicKey = null;
   	 	try{
			X509CertificateStructure x509 = X509CertificateStructure.getInstance(as);
			SubjectPublicKeyInfo spki = x509.getSubjectPublicKeyInfo();
			if (spki.getAlgorithmId().getObjectId().getId().equals(AlgorithmId.SM2_oid.toString())
					|| AlgorithmId.SM2_oid.toString().equals(String.valueOf(spki.getAlgorithmId().getParameters()))) {
				byte[] key = spki.getPublicKeyData().getBytes();
				if (key.length == 65) {
					byte[] point = new byte[64];
					System.arraycopy(key, 1, point, 0, 64);
					publicKey = new SM2PublicKey(point);
				} else if (key.length == 64) {
					publicKey = new SM2PublicKey(key);
				}
			} else {
				ASN1Sequence as1 = ASN1Sequence.getInstance(spki.getPublicKey());
		   	 	RSAPublicKeyStructure rsa = new RSAPublicKeyStructure(as1);
		   	 	if (rsa != null) {
		   	 		BigInteger n = rsa.getModulus();
			 		BigInteger e = rsa.getPublicExponent();
			 		RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(n,e);
			 		publicKey = KeyFactory.getInstance("RSA").generatePublic(pubkeyspec);
		   	 	}
			}	
   	 	}catch(Exception e){
   	 		log.warn("Get RSA Public Key Failed["+e.getMessage()+"]",e);
   	 	}
		return publicKey;
	}

	/**
	 * Finds regex in the certificate's subject DN.
	 * 
	 * @return group n of the first match
	 * @throws NoMatchingException when the subject DN has no match
	 */
	public static String matchSubject(X509Certificate cert, String regex, int n) throws NoMatchingException {
		String subject = cert.getSubjectDN().getName();
		// find looks for the pattern anywhere in the name, not as a full match. For example, the
		// regex "CN=([^,]+)" with n=1 on subject "CN=abc, O=x" returns "abc".
		Matcher matcher = Pattern.compile(regex).matcher(subject);
		if (!matcher.find()) {
			throw new NoMatchingException("No match of [" + regex + "] in subject [" + subject + "]");
		}
		// An n greater than the pattern's group count makes Matcher.group throw
		// IndexOutOfBoundsException.
		return matcher.group(n);
	}
}
