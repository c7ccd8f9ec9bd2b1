package com.obrenor.cryptorole.bc;

import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.CMSProcessable;
import cn.tca.TopBasicCrypto.cms.CMSProcessableByteArray;
import cn.tca.TopBasicCrypto.cms.CMSSignedData;
import cn.tca.TopBasicCrypto.cms.SignerInformation;
import cn.tca.TopBasicCrypto.cms.SignerInformationStore;
import cn.tca.TopBasicCrypto.jce.provider.BouncyCastleProvider;
import cn.tca.TopBasicCrypto.util.encoders.Base64;
import cn.seltezo.security.sm.SM2PrivateKey;
import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.x509.AlgorithmId;

import com.obrenor.asn1.cms.CMSEnvelopedDataEx;
import com.obrenor.cms.CMSEnvelopedAsymmetricDecryptor;
import com.obrenor.cms.jcajce.CMSEnvelopedRSADecryptor;
import com.obrenor.cms.jcajce.CMSEnvelopedSM2Decryptor;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.svm.SVM;
import com.obrenor.svm.SignerAndEncryptedDigest;
import com.obrenor.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This Recipient uses the BC and TopSM providers. initCertWithKey fills the inherited
 * keyOfDecryptor and certOfDecryptor, which decryptMessage and decryptFileEx require.
 */
public class RecipientBcImpl extends Recipient {
	private static String PROVIDER = "BC";
	private static String PROVIDER_TOPSM = "TopSM";

	static {
		if (null == Security.getProvider(PROVIDER))
			Security.addProvider(new BouncyCastleProvider());
		
		if(null == Security.getProvider(PROVIDER_TOPSM))
			Security.addProvider(new TopSMProvider());
	}
	/**
	 * This method is used to initialize the cert and private key for
	 * the recipient, using a key store of type JKS. Please invoke this interface
	 * before invoking the interface decryptMessage.
	 * 
	 * @param keyStoreFileName
	 *            The file name of the key store.(JKS file)
	 * @param keyStorePassword
	 *            The password of the key store.
	 * @param keyAlias
	 *            The alias of the key entry in the key store.
	 * @param keyPassword
	 *            The password of the key in the key store.
	 * @throws CryptoException
	 *             When the key store can not be read or the key can not be
	 *             recovered, raise this exception.
	 * @see #decryptMessage(byte[])
	 * @see #decryptFile(String, String)
	 */
	@Override
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,
			String keyAlias, char[] keyPassword) throws NotSupportException,
			CryptoException {
		try {
			// The stream is closed even if load fails on a wrong password or bad data.
			FileInputStream fis = new FileInputStream(keyStoreFileName);
			KeyStore keystore = KeyStore.getInstance("JKS");
			try {
				keystore.load(fis, keyStorePassword);
			} finally {
				fis.close();
			}
			// getKey and getCertificate return null for an unknown alias. decryptMessage then
			// rejects the call as not initialized.
			keyOfDecryptor = (PrivateKey) keystore.getKey(keyAlias, keyPassword);
			certOfDecryptor = (X509Certificate) keystore.getCertificate(keyAlias);
		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (UnrecoverableKeyException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * This method is used to initialize the cert and private key for the
	 * recipient, using a key store of type PKCS #12. If several key entries
	 * exist, the last one is used. Please invoke this interface before
	 * invoking the interface decryptMessage or decryptFile.
	 * 
	 * @param pfxFileName
	 *            The file name of the PKCS #12 key store.
	 * @param keyPassword
	 *            The password of the PKCS #12 file
	 * @throws CryptoException
	 *             When the key store can not be read or the key can not be
	 *             recovered, raise this exception.
	 * @see #decryptMessage(byte[])
	 * @see #decryptFile(String, String)
	 */
	@Override
	public void initCertWithKey(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException {
		try {
			FileInputStream fis = new FileInputStream(pfxFileName);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try {
				keyStore.load(fis, keyPassword);
			} finally {
				fis.close();
			}
			// Every key entry overwrites the fields, so the last key entry in alias order wins.
			// The store password also serves as the key password. Without any key entry, the
			// fields keep their previous values.
			Enumeration enums = keyStore.aliases();
			while (enums.hasMoreElements()) {
				String keyAlias = (String) enums.nextElement();
				if (keyStore.isKeyEntry(keyAlias)) {
					keyOfDecryptor = (PrivateKey) keyStore.getKey(keyAlias, keyPassword);
					certOfDecryptor = (X509Certificate) keyStore.getCertificate(keyAlias);
				}
			}
		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (UnrecoverableKeyException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Verify the signature which is detached. Developer can call the interface
	 * directly.
	 * 
	 * @param originalMessage
	 *            The original message
	 * @param encryptedDigest
	 *            The encrypted digest
	 * @param signer
	 *            The certification of the signer
	 * @param signAlgorithm
	 *            The signature algorithm; if null, SM3withSM2 is used for
	 *            EC/SM2 keys and the default algorithm otherwise.
	 * @throws CryptoException
	 *             When the algorithm is not available, the key is invalid or
	 *             the signature can not be processed, raise this exception.
	 */
	@Override
	public boolean doVerify(byte[] originalMessage, byte[] encryptedDigest,
			X509Certificate signer, String signAlgorithm) throws CryptoException {
		// Only a null algorithm is defaulted. Keys reported as "EC" are treated like "SM2" and get
		// SM3withSM2, and other keys fall back to the configured signAlgorithm field.
		if (null == signAlgorithm) {
			if("EC".equalsIgnoreCase(signer.getPublicKey().getAlgorithm())
					||	"SM2".equalsIgnoreCase(signer.getPublicKey().getAlgorithm())){
				signAlgorithm = "SM3withSM2";
			}else{
				signAlgorithm = this.signAlgorithm;
			}			
		}
		try {
			// No provider is named, so the first registered provider that supports the algorithm
			// is used.
			Signature signature = Signature.getInstance(signAlgorithm);
			signature.initVerify(signer);
			signature.update(originalMessage);
			return signature.verify(encryptedDigest);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (SignatureException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Verify the PKCS #7 signature.
	 * 
	 * @param originalMessage
	 *            The original message for sign; if null, the signature is
	 *            verified as attached
	 * @param signedData
	 *            The signature value need to verify
	 * @throws CryptoException
	 *             When error occurred during the process, will raise this
	 *             exception.
	 * @throws SignatureVerifyException
	 *             When verify the signature failed, will raise this exception.
	 *             If there is no exception, return the signer's certification.
	 */
	@Override
	public X509Certificate verifySignature(byte[] originalMessage,
			byte[] signedData) throws CryptoException,
			SignatureVerifyException {
		// A null originalMessage selects the attached path, while an empty array is still verified
		// as detached.
		return verifyAndParsePkcs7(originalMessage,signedData).getSigner();
	}

	/**
	 * Verify the signature.
	 * 
	 * @param originalMessage
	 *            The original message for sign
	 * @param signedData
	 *            The signature value need to verify
	 * @throws CryptoException
	 *             When error occurred during the process, will raise this
	 *             exception.
	 * @throws SignatureVerifyException
	 *             When verify the signature failed, will raise this exception.
	 *             If there is no exception, return the signer's certification.
	 */
	public X509Certificate verifySignature(String originalMessage,
			String signedData) throws CryptoException,
			SignatureVerifyException {
		return SVM.verifySignature(originalMessage,signedData);
	}

	/**
	 * Verify the signature which is not detached.
	 * 
	 * @param signedDataIncludeOriginal
	 *            The message to verify the signature.
	 * @return If there is no exception, return the signer's certification.
	 * @throws CryptoException
	 *             When error occurred during the process, will raise this
	 *             exception.
	 * @throws SignatureVerifyException
	 *             When verify the signature failed, will raise this exception.
	 */
	@Override
	public X509Certificate verifySignatureIncludeOriginal(byte[] signedDataIncludeOriginal)
			throws NotSupportException, CryptoException,
			SignatureVerifyException {
		return SVM.verifyAndParsePkcs7(null, signedDataIncludeOriginal).getSigner();
	}

	/**
	 * If the SignedData is detached, need to input the original message, and
	 * parse and verify the signature. If the SignedData is attached, pass null
	 * as the original message. Returns the cert of the signer.
	 * 
	 * @throws SignatureVerifyException
	 *             When signature verify failed, will raise this exception.
	 * @throws CryptoException
	 *             When error occurred during the process, will raise other
	 *             types exceptions.
	 */
	public SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] oriData,
			byte[] pkcs7) throws SignatureVerifyException, CryptoException {
		try {
			SignerAndEncryptedDigest signerAndEncryptedDigest = new SignerAndEncryptedDigest();
			X509Certificate cert = null;
			// Only null selects the attached path. An empty oriData is verified as detached
			// content.
			if (null == oriData) {// verify pkcs#7 attach sign
				cert = verdifyIncludeOriginal(pkcs7);
				// wrap the signer as com.obrenor.cert.X509Certificate
				signerAndEncryptedDigest.setSigner(com.obrenor.cert.X509Certificate
						.getInstance(cert));
				
			} else {// verify pkcs#7 sign detached
				cert = verifyPkcs7Detached(oriData, pkcs7);
				// wrap the signer as com.obrenor.cert.X509Certificate
				signerAndEncryptedDigest.setSigner(com.obrenor.cert.X509Certificate
						.getInstance(cert));
			}

			return signerAndEncryptedDigest;

		} catch (CertificateEncodingException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		}

	}

	/**
	 * Decrypt the enveloped message with the recipient's private key.
	 * 
	 * @param encryptedData
	 *            byte array of envelope message
	 * @return byte array of message
	 * @throws CryptoException
	 *             When the key is not initialized or other errors occurred,
	 *             raise this exception.
	 */
	@Override
	public byte[] decryptMessage(byte[] encryptedData) throws CryptoException {

		// One of the initCertWithKey methods must have succeeded first.
		if ((null == keyOfDecryptor) || (null == certOfDecryptor)) {
			throw new CryptoException(notInitializeKeyMessage);
		}
		try {
			CMSEnvelopedDataEx enveloped = new CMSEnvelopedDataEx(encryptedData);
			String publicKeyAlgorithm = certOfDecryptor.getPublicKey().getAlgorithm();
			// The key algorithm may be reported as the SM2 OID string, so it is normalized before
			// the check below.
			if(AlgorithmId.SM2_oid.toString().equals(publicKeyAlgorithm))
				publicKeyAlgorithm = "SM2";
			CMSEnvelopedAsymmetricDecryptor decryptor;
			// Any key other than SM2 is treated as RSA. A key of another type fails the cast, and
			// the catch below wraps the resulting ClassCastException.
			if("SM2".equalsIgnoreCase(publicKeyAlgorithm))
				decryptor = new CMSEnvelopedSM2Decryptor(certOfDecryptor, (SM2PrivateKey) keyOfDecryptor);			
			else
				decryptor = new CMSEnvelopedRSADecryptor(certOfDecryptor, (RSAPrivateKey) keyOfDecryptor);
			
			return enveloped.getContent(decryptor);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Decrypt the enveloped message from the file, and save the original
	 * message to the designated destinationFileName.
	 * 
	 * @param encryptedFileName
	 *            The file name of the encrypted message file.
	 * @param destinationFileName
	 *            The file name of the original message file.
	 * @throws IOException
	 *             When the encrypted file can not be read or the original
	 *             message file can not be generated, will raise this exception.
	 * @throws CryptoException
	 *             When other errors occurred, raise this exception.
	 * @see #initCertWithKey(String, char[], String, char[])
	 * @see #initCertWithKey(String, char[])
	 * @see #decryptMessage(byte[])
	 */
	@Override
	public void decryptFile(String encryptedFileName, String destinationFileName)
			throws CryptoException, IOException {
		// The whole encrypted file and the whole plaintext are held in memory.
		byte[] encryptedMessage = FileUtils.readBytesFromFile(encryptedFileName);
		byte[] originalMessage = decryptMessage(encryptedMessage);
		FileUtils.saveBytesToFile(originalMessage, destinationFileName);
	}

	/**
	 * Decrypt a file whose header is a BASE64 enveloped DES3Key|IV followed by
	 * "|", and whose rest is the DESede/CBC encrypted content, and save the
	 * original message to the designated destinationFileName.
	 * 
	 * @param encryptedFileName
	 *            The file name of the encrypted message file.
	 * @param destinationFileName
	 *            The file name of the original message file.
	 */
	@Override
	public void decryptFileEx(String encryptedFileName,
			String destinationFileName) throws CryptoException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(encryptedFileName);
			// The destination is opened before the header is parsed, so any later failure leaves
			// an empty or partial output file.
			out = new FileOutputStream(destinationFileName);

			// The header is read one byte at a time up to the first '|', which is consumed, so the
			// stream is left at the first ciphertext byte. A header longer than 10240 bytes raises
			// CryptoException. A file without '|' is taken whole as the header, and no ciphertext
			// remains.
			int i = 0;
			byte[] c = new byte[1];
			byte[] p7B64KeyAndIV = new byte[10240];
			while ((in.read(c, 0, 1)) != -1) {
				// The byte is decoded with the platform charset and compared with "|". Ignoring
				// case makes no difference for this character.
				String s = new String(c);

				if (s.compareToIgnoreCase("|") == 0) {
					if (i < p7B64KeyAndIV.length)
						p7B64KeyAndIV[i] = 0;
					break;
				} else {
					if (i >= p7B64KeyAndIV.length)
						throw new CryptoException("Read Encrypted File Header failed.");
					p7B64KeyAndIV[i++] = c[0];
				}
			}

			// The header is three layers deep: Base64 text of a CMS envelope, whose decrypted
			// content is Base64 text of "Base64(key)|Base64(iv)". It is decoded with exactly i
			// bytes, so the zero written at the terminator position is never read.
			byte[] p7 = Base64.decode(new String(p7B64KeyAndIV, 0, i));
			byte[] bB64KeyAndIV = this.decryptMessage(p7);
			byte[] szB64KeyAndIV = Base64.decode(new String(bB64KeyAndIV));
			byte[] szB64Key = null;
			byte[] szB64IV = null;

			String keyAndIV = new String(szB64KeyAndIV);
			// If the decoded text has no '|', indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException. None of the catches below wrap that exception.
			int index = keyAndIV.indexOf("|");
			String b64Key = keyAndIV.substring(0, index);
			String b64IV = keyAndIV.substring(index + 1);

			szB64Key = b64Key.getBytes();
			szB64IV = b64IV.getBytes();

			byte[] bkey = Base64.decode(new String(szB64Key));
			byte[] biv = Base64.decode(new String(szB64IV));

			// DESedeKeySpec needs at least 24 key bytes and uses the first 24. A shorter key
			// raises InvalidKeyException, wrapped as CryptoException.
			DESedeKeySpec dks = new DESedeKeySpec(bkey);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(dks);
			// Only the first 8 IV bytes are used, matching the 8-byte DESede block. An IV shorter
			// than 8 bytes throws IllegalArgumentException, which is not wrapped.
			IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);

			Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c1.init(Cipher.DECRYPT_MODE, key, iv, null);

			byte[] buff = new byte[10240];
			int size = 0;
			byte[] buff2 = null;

			// With PKCS5 padding in decrypt mode, the cipher withholds the last block until
			// doFinal. doFinal strips the padding and raises BadPaddingException when the key or
			// data is wrong.
			while ((size = in.read(buff)) != -1) {
				buff2 = c1.update(buff, 0, size);
				out.write(buff2);
			}

			buff2 = c1.doFinal();
			out.write(buff2);

		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		} catch (IllegalStateException e) {
			throw new CryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		} catch (BadPaddingException e) {
			throw new CryptoException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
		}
	}

	/**
	 * Decrypt the file using the given header instead of the one stored in the
	 * file; the stored header up to the first "|" is skipped. Save the
	 * original message to the designated destinationFileName.
	 * 
	 * @param header
	 *            The header of envelop encrypted key file, combination of
	 *            DES3Key|IV with "|"
	 * @param encryptedFileName
	 *            The file name of the encrypted message file.
	 * @param destinationFileName
	 *            The file name of the original message file.
	 */
	public void decryptFileWithHeader(String header, String encryptedFileName,
			String destinationFileName) throws CryptoException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The stored header's content is ignored here. It is skipped only up to the first '|'
			// so reading resumes at the ciphertext, and a file without '|' raises CryptoException.
			boolean readOK = false;
			in = new FileInputStream(encryptedFileName);
			out = new FileOutputStream(destinationFileName);

			byte[] c = new byte[1];
			while ((in.read(c, 0, 1)) != -1) {
				String s = new String(c);

				if (s.compareToIgnoreCase("|") == 0) {
					readOK = true;
					break;
				} 
			}
			if(!readOK)
				throw new CryptoException("Read Encrypted File Header failed.");

			// The header has the same form as the decrypted envelope content in decryptFileEx,
			// Base64 of "Base64(key)|Base64(iv)", so no private key or envelope step is needed.
			byte[] bB64KeyAndIV = header.getBytes();
			byte[] szB64KeyAndIV = Base64.decode(new String(bB64KeyAndIV));
			byte[] szB64Key = null;
			byte[] szB64IV = null;

			String keyAndIV = new String(szB64KeyAndIV);
			int index = keyAndIV.indexOf("|");
			String b64Key = keyAndIV.substring(0, index);
			String b64IV = keyAndIV.substring(index + 1);

			szB64Key = b64Key.getBytes();
			szB64IV = b64IV.getBytes();

			byte[] bkey = Base64.decode(new String(szB64Key));
			byte[] biv = Base64.decode(new String(szB64IV));

			DESedeKeySpec dks = new DESedeKeySpec(bkey);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(dks);
			IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);

			Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c1.init(Cipher.DECRYPT_MODE, key, iv, null);

			byte[] buff = new byte[10240];
			int size = 0;
			byte[] buff2 = null;

			while ((size = in.read(buff)) != -1) {
				buff2 = c1.update(buff, 0, size);
				out.write(buff2);
			}

			buff2 = c1.doFinal();
			out.write(buff2);

		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		} catch (IllegalStateException e) {
			throw new CryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		} catch (BadPaddingException e) {
			throw new CryptoException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
		}
	}
	
	/**
	 * Decrypt the whole file with the given DESede key and IV, and save the
	 * original message to the designated destinationFileName.
	 * 
	 * @param symmetricKey
	 *            The combination of DES3Key|IV with "|" 
	 * @param encryptedFileName
	 *            The file name of the encrypted message file.
	 * @param destinationFileName
	 *            The file name of the original message file.
	 */
	public static void decryptFileWithSymmetricKey(
			String symmetricKey, String encryptedFileName, String destinationFileName) throws CryptoException {
		InputStream in = null;
		OutputStream out = null;
		try {

			in = new FileInputStream(encryptedFileName);
			out = new FileOutputStream(destinationFileName);

			// The whole file is ciphertext with no header to skip. The method is static and does
			// not use the recipient's key or certificate.
			byte[] bB64KeyAndIV = symmetricKey.getBytes();
			byte[] szB64KeyAndIV = Base64.decode(new String(bB64KeyAndIV));
			byte[] szB64Key = null;
			byte[] szB64IV = null;

			String keyAndIV = new String(szB64KeyAndIV);
			int index = keyAndIV.indexOf("|");
			String b64Key = keyAndIV.substring(0, index);
			String b64IV = keyAndIV.substring(index + 1);

			szB64Key = b64Key.getBytes();
			szB64IV = b64IV.getBytes();

			byte[] bkey = Base64.decode(new String(szB64Key));
			byte[] biv = Base64.decode(new String(szB64IV));

			DESedeKeySpec dks = new DESedeKeySpec(bkey);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(dks);
			IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);

			Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c1.init(Cipher.DECRYPT_MODE, key, iv, null);

			byte[] buff = new byte[10240];
			int size = 0;
			byte[] buff2 = null;

			while ((size = in.read(buff)) != -1) {
				buff2 = c1.update(buff, 0, size);
				out.write(buff2);
			}

			buff2 = c1.doFinal();
			out.write(buff2);

		} catch (FileNotFoundException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		} catch (IllegalStateException e) {
			throw new CryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		} catch (BadPaddingException e) {
			throw new CryptoException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new CryptoException(e);
				}
			}
		}
	}

	/**
	 * Verify the signature which is not detached, and return the certification
	 * of the signer.
	 * 
	 * @param signdata
	 *            The message to verify
	 * @return If there is no exception, the certification of the signer, or
	 *         null if there is no signer.
	 * @throws SignatureVerifyException
	 *             When the signature verification failed, raise this exception.
	 * @throws CryptoException
	 *             When error occurred during the process, raise this exception.
	 */
	public X509Certificate verdifyIncludeOriginal(byte[] signdata)
			throws SignatureVerifyException, CryptoException {
		try {
			CMSSignedData sign = new CMSSignedData(signdata);
			// The "BC" provider is requested by name here and in verify. The static initializer
			// registers it.
			CertStore certs = sign.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = sign.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			X509Certificate cert;
			// Each iteration either returns or throws, so only the first signer is ever checked.
			// The method returns null only when there are no signer infos.
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				// next() throws NoSuchElementException when no embedded certificate matches the
				// signer ID. It is not wrapped here, unlike in verifyPkcs7Detached.
				cert = (X509Certificate) certIt.next();

				if(signer.verify(cert.getPublicKey(), "BC"))
					return cert;
				else{
					SignatureVerifyException e = 
						new SignatureVerifyException("Signature verify failed, plaintext may be falsified. " +
								"Signer is [" + cert.getSubjectDN().getName() + "]");
					e.setSigner(cert);
					throw e;
				}
			}
			return null;
		} catch (CMSException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (CertStoreException e) {
			throw new CryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		}
	}

	private X509Certificate verifyPkcs7Detached(byte[] originalMessage, byte[] pkcs7) 
			throws CryptoException, SignatureVerifyException {
		try{			
			CMSProcessable cmsProcessable = new CMSProcessableByteArray(originalMessage);
			// In detached mode the signed content is not inside pkcs7, so it is supplied
			// separately as the processable.
			CMSSignedData cmsSignedData = new CMSSignedData(cmsProcessable, pkcs7);
			CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsSignedData.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			if (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				if(signer.verify(cert.getPublicKey(), "BC"))
					return cert;
				else{
					SignatureVerifyException e = 
						new SignatureVerifyException("Signature verify failed, plaintext may be falsified. " +
								"Signer is [" + cert.getSubjectDN().getName() + "]");
					e.setSigner(cert);
					throw e;
				}
			}
		} catch (SignatureVerifyException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		// This is reached only when the SignedData has no signer infos.
		return null;
	}
	
	/**
	 * Round trip: the sender adds its own certificate as recipient, so the same PKCS #12 file can
	 * decrypt what it encrypted.
	 */
	public static void main(String[] args) throws Exception{
		String rsa = "D:/test/test01.pfx";
		String sm2 = "D:/test/server(SM2).pfx";
		char[] password = "password".toCharArray();
		byte[] plainText = "test".getBytes();
		
		Sender sender = new SenderBcImpl();
		sender.initCertWithKey(sm2, password);
		sender.addRecipientCert(sender.getSignerCert());
		byte[] encry = sender.encryptMessage(plainText);
		
		System.out.println(new String(Base64.encode(encry)));
		
		Recipient rbi = new RecipientBcImpl();
		rbi.initCertWithKey(sm2, password);
		byte[] bb = rbi.decryptMessage(encry);
		
		System.out.println(new String(bb));
	}
}
