/*
 * Recovers a content-encryption key from a CMS key-transport recipient entry using an RSA private
 * key. A caller first asks interested() whether a recipient id matches the held certificate, then
 * passes the wrapped key bytes to decrypt(), which tries an unwrap and falls back to plain PKCS#1
 * decryption.
 */
package com.obrenor.cms.jcajce;

import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.RecipientId;

import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CMSEnvelopedRSADecryptor implements CMSEnvelopedAsymmetricDecryptor {
	private X509Certificate certificate;
	private RSAPrivateKey privateKey;

	public CMSEnvelopedRSADecryptor(X509Certificate cert, RSAPrivateKey privkey) {
		this.certificate = cert;
		this.privateKey = privkey;
	}

	public boolean interested(RecipientId rid, AlgorithmIdentifier keyEncAlg) {
		// Matching uses the certificate alone; keyEncAlg is not consulted.
		return rid.match(this.certificate);
	}

	public Key decrypt(byte[] encryptedContentKey, String contentEncAlg) {
		try {
			// Requires a provider registered under the name BC; otherwise the outer catch returns
			// null.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			try {
				cipher.init(Cipher.UNWRAP_MODE, this.privateKey);
				return cipher.unwrap(encryptedContentKey,contentEncAlg,Cipher.SECRET_KEY);
			} catch (Exception e) {
				System.out.println("unwrap mode failed,try decrypt mode.");
				// Decrypt mode yields the raw key bytes, which are then labelled with the content
				// algorithm name.
				cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
				return new SecretKeySpec(cipher.doFinal(encryptedContentKey), contentEncAlg);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every failure ends here, so callers must check for null.
		return null;
	}
}
