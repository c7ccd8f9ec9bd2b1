/*
 * Exports, signs with and checks signatures against the server key store's certificate and private
 * key. The static config is read once when the class loads, and every call looks up the key store
 * through it. sign uses SM3withSM2 for any private key whose algorithm is not RSA and
 * SHA256withRSA otherwise. verify loads the server certificate and passes it to verifySignature,
 * which runs the CVM certificate check first. verifySignature then sends SM2 keys to
 * RecipientBcImpl and all other keys to compatibleVerify, which checks an RSA signature by hand.
 * Failures are logged and come back as null or a status code rather than as exceptions.
 */
package com.obrenor.pki.rsa.server;

import cn.seltezo.security.util.DerInputStream;
import cn.seltezo.security.util.DerValue;
import cn.seltezo.security.x509.AlgorithmId;

import com.obrenor.base.ISecurityConsts;
import com.obrenor.base.ServerConfParser;
import com.obrenor.base.ServerConfig;
import com.obrenor.base.service.CVMService;
import com.obrenor.base.service.ServerKeyStore;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.security.rsa.RSACore;
import com.obrenor.security.rsa.RSAPadding;
import com.obrenor.util.DataUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Signs and verifies data with the certificate and private key of the server key store.
 */
public class obreNorServerSignVerify {
	private static final Logger log = Logger
			.getLogger(obreNorServerSignVerify.class);
	/**
	 * Evaluated once at class load and shared by every instance; each method passes it to
	 * ServerKeyStore.getInstance.
	 */
	private static ServerConfig config = ServerConfParser.getInstance()
			.getServerConfig();

	public obreNorServerSignVerify() {
		log.info(">>iTrusServerSign()");
	}
	
	/**
	 * Exports the server certificate.
	 * 
	 * @return DER encoded certificate, or null on error
	 */
	public byte[] exportCertificate() {
		log.info(">>exportCertificate()");
		try {
			// Any failure, including loading the key store, is logged and ends in the null return
			// below.
			return ServerKeyStore.getInstance(config).getCert().getEncoded();
		} catch (java.security.cert.CertificateEncodingException e) {
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Signs the data with the server private key.
	 * 
	 * @param plainText
	 *            data to sign
	 * @return signature value, or null on error
	 */
	public byte[] sign(byte[] plainText) {
		log.info(new StringBuilder(">>sign(plaintext[HEX:")
		.append(DataUtil.transformByteArrayToHexString(plainText)).append("]").toString());
		try {
			Signature signature ;
			PrivateKey privatekey = ServerKeyStore.getInstance(config)
					.getPrivateKey();
			// The comparison ignores case, so "rsa" and "RSA" both choose SHA256withRSA; any other
			// algorithm name, such as "SM2" or "EC", chooses SM3withSM2.
			if(!privatekey.getAlgorithm().equalsIgnoreCase("RSA") ) {
				signature = Signature .getInstance ("SM3withSM2");
			} else {
				signature = Signature .getInstance ("SHA256withRSA");
			}
			// initSign must come before update; the whole plainText is signed in a single update.
			signature.initSign(privatekey);
			signature.update(plainText);
			return signature.sign();
		} catch (IOException e) {
			log.error(e.getMessage(), e.getCause());
		} catch (SignatureException e) {
			log.error(e.getMessage(), e.getCause());
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e.getCause());
		} catch (Exception e) {
			log.error(e.getMessage(), e.getCause());
		}
		// Reached only from one of the catch blocks above, because the try block either returns
		// the signature or throws.
		log.error("\u7b7e\u540d\u5931\u8d25 doSign error return null");
		return null;
	}

	/**
	 * Verifies a signature against the server certificate.
	 * 
	 * @param plainText
	 *            signed data
	 * @param signature
	 *            signature value
	 * @return status code
	 *         201 signature verified
	 *         204 signature invalid
	 *         304 internal error
	 *         otherwise the non-zero CVM result
	 */
	public int verify(byte[] plainText, byte[] signature){
		log.info(new StringBuilder(">>verify(plaintext[HEX:")
		.append(DataUtil.transformByteArrayToHexString(plainText))
		.append("],signature[HEX:")
		.append(DataUtil.transformByteArrayToHexString(signature)).append("]").toString());
		int ret;
		try{
				X509Certificate cert = ServerKeyStore.getInstance(config)
			   .getCert();
			// Any code other than SIGNATURE_VALID is passed back unchanged, whether it is a
			// non-zero CVM result, SIGNATURE_INVALID or VERIFICATION_EXCEPTION.
			ret = verifySignature(plainText, signature, cert);
			if (ret != ISecurityConsts.SIGNATURE_VALID){
				return ret;
			}
			
			log.info("new cert verify secced!");
			
		}catch(Exception e){
			// Key store failures and runtime exceptions that verifySignature does not catch, such
			// as a ClassCastException in compatibleVerify, end up here as VERIFICATION_EXCEPTION.
			log.error(e.getMessage(), e.getCause());
			log.error("verifyServerSignature \u9a8c\u8bc1\u5931\u8d25 ret[304]");
			return ISecurityConsts.VERIFICATION_EXCEPTION;
		}
		
		return ISecurityConsts.SIGNATURE_VALID;
	}
	
	/**
	 * Checks the certificate with CVM and then verifies the signature.
	 * 
	 * @param plaintext
	 *            signed data
	 * @param signature
	 *            signature value
	 * @return status code
	 *         201 signature verified
	 *         204 signature invalid
	 *         304 internal error
	 *         otherwise the non-zero CVM result
	 */
	private int verifySignature(byte[] plaintext, byte[] signature, X509Certificate cert) {
		log.info(">>verifySignature(..X509Certificate.)");
		try{
			int ret;
			boolean flag = false;

			//CVM certificate check
			log.info("\u5f00\u59cb\u8bc1\u4e66CVM\u9a8c\u8bc1,CVM verifyCert");
			// The CVM check runs before any signature work, so a certificate that fails it returns
			// the CVM code and the signature is never examined.
			ret = CVMService.doCVM(cert);
			log.info(new StringBuilder("CVM verifyCert  ret[").append(ret).append("]").toString());
			if(ret != 0){
				log.error("CVM verifyCert \u9a8c\u8bc1\u672a\u901a\u8fc7");
				return  ret;
			}
		
			log.info("\u5f00\u59cb\u9a8c\u8bc1\u7b7e\u540d\u503c,RecipientBcImpl");
			Recipient rp = new RecipientBcImpl();
			// The key is treated as SM2 when its algorithm name is exactly "SM2" or equals the SM2
			// OID string; both comparisons are case-sensitive.
			if (cert.getPublicKey().getAlgorithm().equals("SM2")
					|| cert.getPublicKey().getAlgorithm().equals(AlgorithmId.SM2_oid.toString())) {
				log.info("SM2 Verify");
				flag = rp.doVerify(plaintext, signature, cert, "SM3withSM2");
			} else{
				log.info("RSA Verify");
				// Every non-SM2 key goes through compatibleVerify, which reports failures as
				// false, so they become SIGNATURE_INVALID rather than an exception code.
				flag = compatibleVerify(plaintext, signature, cert.getPublicKey());
			}
			if (flag) {
				log.info("\u9a8c\u8bc1\u901a\u8fc7  ret[201]");
				return ISecurityConsts.SIGNATURE_VALID;
			} else {
				log.error("\u9a8c\u8bc1\u5931\u8d25 ret[204]");
				return ISecurityConsts.SIGNATURE_INVALID;
			}
		}catch (NotSupportException e) {
			log.error(e.getMessage(), e);
		} catch (CryptoException e) {
			log.error(e.getMessage(), e);
		} 
		// Reached only when doVerify throws NotSupportException or CryptoException.
		log.error("\u9a8c\u8bc1\u5931\u8d25 ret[304]");
		return ISecurityConsts.VERIFICATION_EXCEPTION;
	}

	/**
	 * Verifies an RSA PKCS#1 signature by decrypting it with the public key and
	 * comparing the embedded digest, whatever hash algorithm it names.
	 */
	private boolean compatibleVerify(byte[] plaintext, byte[] signature,
			PublicKey publicKey)
	{
		log.info(">>compatibleVerify(...)");
	    try
	    {
	      // The key is re-parsed as SubjectPublicKeyInfo only to get the modulus, which sizes the
	      // padding object.
	      ASN1InputStream is = new ASN1InputStream(
	        publicKey.getEncoded());
	      
	      ASN1Sequence seq = (ASN1Sequence)is.readObject();
	      SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo.getInstance(seq);
	      RSAPublicKeyStructure pubk = RSAPublicKeyStructure.getInstance(pkInfo.getPublicKey());
	      
	      BigInteger mod = pubk.getModulus();
	      // For example, a 2048-bit modulus gives a byte length of 256, which is the expected
	      // length of the decrypted block.
	      int byteLength = RSACore.getByteLength(mod);
	      RSAPadding padding = RSAPadding.getInstance(1, byteLength, null);
	      // Raw public-key operation on the signature; the cast requires the key object to be an
	      // RSAPublicKey.
	      byte[] rsaByte = RSACore.rsa(signature, (RSAPublicKey)publicKey);
	      log.debug("\u89e3\u5bc6\u6210\u529f");
	      // Strips the padding that RSAPadding was set up for and leaves the DER-encoded
	      // DigestInfo; a malformed block throws BadPaddingException and the method returns false.
	      byte[] unpadRsaByte = padding.unpad(rsaByte);
	      log.debug("unpading success");
	      DerInputStream derIn = new DerInputStream(unpadRsaByte);
	      // DigestInfo must be exactly an AlgorithmIdentifier followed by an OCTET STRING, with no
	      // bytes after it; anything else is turned into an IOException and leads to false.
	      DerValue[] derValues = derIn.getSequence(2);
	      if ((derValues.length != 2) || (derIn.available() != 0)) {
	    	log.error("decodeSignature\u5931\u8d25\uff0cSEQUENCE length error");
	        throw new IOException("SEQUENCE length error");
	      }

	      AlgorithmId algId = AlgorithmId.parse(derValues[0]);
	      // Any parameters that AlgorithmId reports as encoded cause rejection.
	      if (algId.getEncodedParams() != null) {
	    	log.error("hash\u7b97\u6cd5\u89e3\u6790\u5931\u8d25");
	        throw new IOException("Unexpected AlgorithmId parameters");
	      }
	      String oid = algId.getOID().toString();
	      // The digest algorithm comes from the OID inside the signature. For example, a
	      // SHA256withRSA signature carries the SHA-256 OID, so the data is hashed with SHA-256
	      // before the comparison.
	      String HashAlgorithm = AlgorithmId.get(oid) .toString();
	      MessageDigest md = MessageDigest.getInstance(HashAlgorithm);
	      md.update(plaintext);
	      byte[] digest = md.digest();
	      byte[] signedHash = derValues[1].getOctetString();
	      // Arrays.equals checks both length and content; a mismatch falls through to the false
	      // return.
	      if (Arrays.equals(signedHash, digest)) {
	    	log.info("compatibleVerify return true");
	        return true;
	      }
	    }
	    catch (InvalidKeyException e) {
	      System.out.println(e);
    	  log.error(e.getMessage(), e.getCause());
	    }
	    catch (InvalidAlgorithmParameterException ex) {
	      // The parameter exception is rethrown as InvalidKeyException and caught at once, so it
	      // is logged the same way as an invalid key.
	      try
	      {
	        throw new InvalidKeyException(ex.getMessage());
	      } catch (InvalidKeyException e) {
	        System.out.println(e);
	    	log.error(e.getMessage(), e.getCause());
	      }
	    } catch (IOException e) {
	      log.error(e.getMessage(), e.getCause());
	    } catch (NoSuchAlgorithmException e) {
	      log.error(e.getMessage(), e.getCause());
	    } catch (BadPaddingException e) {
	      log.error(e.getMessage(), e.getCause());
	    }
	    // Shared exit for a digest mismatch and for every caught exception.
	    log.error("compatibleVerify return false");
	    return false;
	}
}
