/*
 * Decrypts for one recipient of an enveloped message. interested picks the recipient entries whose
 * id matches the stored certificate, and decrypt unwraps the content key with the SM2 private key
 * and returns it as a SecretKeySpec named by contentEncAlg.
 */
package com.obrenor.cms.jcajce;

import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.RecipientId;
import cn.seltezo.security.sm.CipherAgent;
import cn.seltezo.security.sm.SM2PrivateKey;

import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the content key of a key transport recipient made by
 * SM2RecipientInfoGenerator.
 */
public class CMSEnvelopedSM2Decryptor implements CMSEnvelopedAsymmetricDecryptor {
	private X509Certificate certificate;
	private SM2PrivateKey privateKey;

	public CMSEnvelopedSM2Decryptor(X509Certificate cert, SM2PrivateKey privkey) {
		this.certificate = cert;
		this.privateKey = privkey;
	}

	public boolean interested(RecipientId rid, AlgorithmIdentifier keyEncAlg) {
		return rid.match(this.certificate);
	}

	public Key decrypt(byte[] encryptedContentKey, String contentEncAlg) {
		try {
			CipherAgent cipher = CipherAgent.getInstance("SM2");
			cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
			// On any failure the stack trace is printed and null is returned instead of an
			// exception being thrown.
			return new SecretKeySpec(cipher.doFinal(encryptedContentKey), contentEncAlg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
