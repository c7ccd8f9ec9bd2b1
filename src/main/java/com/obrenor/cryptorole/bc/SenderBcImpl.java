package com.obrenor.cryptorole.bc;

import cn.tca.TopBasicCrypto.cert.jcajce.JcaCertStore;
import cn.tca.TopBasicCrypto.cms.CMSAlgorithm;
import cn.tca.TopBasicCrypto.cms.CMSProcessableByteArray;
import cn.tca.TopBasicCrypto.cms.CMSSignedDataGenerator;
import cn.tca.TopBasicCrypto.cms.SignerInfoGenerator;
import cn.tca.TopBasicCrypto.cms.jcajce.JceCMSContentEncryptorBuilder;
import cn.tca.TopBasicCrypto.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import cn.tca.TopBasicCrypto.jce.provider.BouncyCastleProvider;
import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.x509.AlgorithmId;

import com.obrenor.cms.jcajce.RsaSignerInfoGenerator;
import com.obrenor.cms.jcajce.SM2RecipientInfoGenerator;
import com.obrenor.cms.jcajce.SM2SignerInfoGenerator;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Sender;
import com.obrenor.security.pkcs.CMSEnvelopedDataGenerator;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Signs messages as PKCS #7 SignedData and makes CMS digital envelopes, with
 * RSA or SM2 certificates and keys read from a JKS or PKCS #12 key store.
 */
public class SenderBcImpl extends Sender {
	/** The TopBasicCrypto provider, used by object so that another "BC" can not take its place. */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	static {
		// TopSM is registered only if no provider of that name is installed yet.
		if (null == Security.getProvider("TopSM"))
			Security.addProvider(new TopSMProvider());
	}

	/**
	 * Recipients accumulate across encryptMessage calls; nothing here removes them.
	 */
	private List<X509Certificate> recipientCerts = new ArrayList<X509Certificate>();

	/**
	 * Initialize the cert and private key of the signer, using a key store of
	 * type JKS.
	 */
	@Override
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,
			String keyAlias, char[] keyPassword) throws NotSupportException, CryptoException {
		KeyStore keyStore = loadKeyStore("JKS", keyStoreFileName, keyStorePassword);
		try {
			// An unknown alias gives a null key and certificate, which signMessage then rejects.
			keyOfSigner = (PrivateKey) keyStore.getKey(keyAlias, keyPassword);
			certOfSigner = (X509Certificate) keyStore.getCertificate(keyAlias);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Initialize the cert and private key of the signer, using a key store of
	 * type PKCS #12. If several key entries exist, the last one is used.
	 */
	@Override
	public void initCertWithKey(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException {
		// The file password also serves as the key password.
		KeyStore keyStore = loadKeyStore("PKCS12", pfxFileName, keyPassword);
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String keyAlias = aliases.nextElement();
				// Each key entry overwrites the previous one. With no key entry, the fields keep
				// their earlier values.
				if (keyStore.isKeyEntry(keyAlias)) {
					keyOfSigner = (PrivateKey) keyStore.getKey(keyAlias, keyPassword);
					certOfSigner = (X509Certificate) keyStore.getCertificate(keyAlias);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		}
	}

	private static KeyStore loadKeyStore(String type, String fileName, char[] password)
			throws CryptoException {
		try {
			FileInputStream fis = new FileInputStream(fileName);
			try {
				KeyStore keyStore = KeyStore.getInstance(type);
				keyStore.load(fis, password);
				return keyStore;
			} finally {
				// The file is closed even when load fails.
				fis.close();
			}
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	@Override
	public void addRecipientCert(X509Certificate recipientCert) {
		recipientCerts.add(recipientCert);
	}

	@Override
	public X509Certificate getSignerCert() {
		return certOfSigner;
	}

	/**
	 * Sign the message. The result is a PKCS #7 SignedData which includes the
	 * message and the signer's certificate, and has one SignerInfo without
	 * signed attributes: SHA1withRSA for an RSA key, SM3withSM2 for an SM2 key.
	 */
	@Override
	public byte[] signMessage(byte[] originalMessage) throws NotSupportException, CryptoException {
		if (keyOfSigner == null || certOfSigner == null)
			throw new CryptoException(notInitializeKeyMessage);
		try {
			SignerInfoGenerator signerInfoGenerator;
			// A key whose algorithm is anything but SM2 is signed as RSA.
			if ("SM2".equalsIgnoreCase(keyOfSigner.getAlgorithm()))
				signerInfoGenerator = new SM2SignerInfoGenerator(keyOfSigner, certOfSigner);
			else
				signerInfoGenerator = new RsaSignerInfoGenerator(keyOfSigner, certOfSigner);
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(signerInfoGenerator);
			// Only the signer's certificate is included, not its chain.
			generator.addCertificates(new JcaCertStore(Collections.singletonList(certOfSigner)));
			// true encapsulates the message inside the SignedData.
			return generator.generate(new CMSProcessableByteArray(originalMessage), true).getEncoded();
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Make a CMS EnvelopedData of the message for every added recipient. The
	 * content is encrypted with DES-EDE3-CBC; its key is encrypted to RSA
	 * recipients with RSA and to SM2 recipients with SM2.
	 */
	@Override
	public byte[] encryptMessage(byte[] originalMessage) throws NotSupportException, CryptoException {
		// No signer key is needed here; only the added recipient certificates are used.
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			for (X509Certificate cert : recipientCerts) {
				String publicKeyAlgorithm = cert.getPublicKey().getAlgorithm();
				// An SM2 key may report its algorithm either as the name or as the dotted OID;
				// both select SM2.
				if ("SM2".equalsIgnoreCase(publicKeyAlgorithm)
						|| AlgorithmId.SM2_oid.toString().equals(publicKeyAlgorithm))
					generator.addRecipientInfoGenerator(new SM2RecipientInfoGenerator(cert));
				else
					generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(PROVIDER));
			}
			return generator.generate(new CMSProcessableByteArray(originalMessage),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(PROVIDER).build()).getEncoded();
		} catch (Exception e) {
			// Any failure, including an unusable recipient certificate, is wrapped in
			// CryptoException.
			throw new CryptoException(e);
		}
	}
}
