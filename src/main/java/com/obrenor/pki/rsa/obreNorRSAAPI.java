/*
 * Provides server-side certificate and signature services: it parses X.509 certificates from
 * Base64 or raw bytes, finds certificates by serial number in a database, checks them with
 * CVMService, verifies signatures and builds or opens digital envelopes. Both public verify
 * overloads check their inputs and then pass to verifySignature. That method runs the CVM
 * certificate check first, then chooses SM3withSM2 verification through RecipientBcImpl or a
 * hand-built RSA check in compatibleVerify. Serial-number lookups go through getCertInfoFromDb,
 * which may return a renewed certificate in place of an expired or revoked one. Parse and crypto
 * failures mostly become null or a status code rather than exceptions.
 */
package com.obrenor.pki.rsa;

import cn.seltezo.security.util.DerInputStream;
import cn.seltezo.security.util.DerValue;
import cn.seltezo.security.x509.AlgorithmId;

import com.dornemex.eas.base.security.provider.app.imp.PKIServerExtProvider;
import com.obrenor.base.ISecurityConsts;
import com.obrenor.base.ServerConfParser;
import com.obrenor.base.ServerConfig;
import com.obrenor.base.dao.CertDao;
import com.obrenor.base.dao.CertInfo;
import com.obrenor.base.service.CVMService;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.security.rsa.RSACore;
import com.obrenor.security.rsa.RSAPadding;
import com.obrenor.util.Base64;
import com.obrenor.util.CertUtils;
import com.obrenor.security.cert.CertificateUtil;
import com.obrenor.util.DataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class obreNorRSAAPI implements PKIServerExtProvider {
	private static final Logger log = Logger.getLogger(obreNorRSAAPI.class);
	/**
	 * Static, so all instances share it, and each constructor call replaces the value set by the
	 * one before.
	 */
	private static ServerConfig config;
	
	public obreNorRSAAPI() {
		log.info(">>iTrusRSAAPI()");
		config = ServerConfParser.getInstance().getServerConfig();
	}

	public obreNorRSAAPI(String path) {
		log.info(">>iTrusRSAAPI(" + path + ")");		
		// Same as the no-argument constructor, but the server configuration is read from the given
		// path.
		config = ServerConfParser.getInstance().getServerConfig(path);
	}

	/**
	 * 将证书的Base64数据转化为证书对象
	 *
	 * @param certBuf String 证书的Base64数据
	 * @return X509Certificate 其对应的证书对象
	 */
	public X509Certificate getX509Certificate(String certBuf) {
		log.info(">>getX509Certificate(" + certBuf + ")");
		// Decodes the Base64 text and delegates the parse, so a certificate that cannot be parsed
		// comes back as null.
		return getX509CertificateFormBytes(Base64.decode(certBuf));
	}
	
	/**
	 * 将证书的字节码数据转化为证书对象
	 *
	 * @param certificate byte[] 证书的字节数据
	 * @return X509Certificate 其对应的证书对象
	 */	
	public X509Certificate getX509CertificateFormBytes(byte[] certificate) {
		log.info(">>getX509CertificateFormBytes()");	
		
		log.debug("certBytesHex:["
					+ DataUtil.transformByteArrayToHexString(certificate) + "]");

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(certificate);
			// The factory is requested from one named JCA provider; if that provider is not
			// registered, the NoSuchProviderException below is caught and null is returned.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "TopSM");

			// An empty array returns null before any parse is tried.
			if (bais.available() <= 0)
				return null;

			return (X509Certificate) cf.generateCertificate(bais);
		} catch (CertificateException e) {
			// Both failure kinds are logged and mapped to null, so every caller must null-check
			// the result.
			log.error(e.getMessage(),e.getCause());
			return null;
		} catch (NoSuchProviderException e) {
			log.error(e.getMessage(),e.getCause());
			return null;
		}
	}
	
	/**
	 * 将证书的字节码数据转化为证书对象（宿主接口）
	 */
	public Certificate transCert(byte[] certData) {
		return getX509CertificateFormBytes(certData);
	}

	/**
	 * 根据证书序列号（文本的字节）导出用户证书（宿主接口）
	 */
	public byte[] exportCertificate(byte[] serialNumber) throws Exception {
		// The bytes become the serial-number text using the platform default charset before the
		// database lookup.
		return exportCertificate(new String(serialNumber));
	}

	public int verifyCert(Certificate userCert) {
		// The host-interface overloads cast directly, so a non-X.509 Certificate raises
		// ClassCastException.
		return verifyCert((X509Certificate) userCert);
	}

	public int verify(byte[] plaintext, byte[] signature, Certificate cert) throws Exception {
		return verify(plaintext, signature, (X509Certificate) cert);
	}

	public byte[] MessageEncrypt(Certificate encryptCert, byte[] sourceMsg) {
		return MessageEncrypt((X509Certificate) encryptCert, sourceMsg);
	}

	/**
	 * 根据证书序列号导出用户证书
	 * @param serialNumber
	 * @return
	 * @throws Exception
	 */
	public byte[] exportCertificate(String serialNumber) throws Exception {
		log.info(">>exportCertificate(" + serialNumber + ")");
		CertInfo certinfo = getCertInfoFromDb(serialNumber);
		
		if (certinfo == null || certinfo.getCertSignBuf() == null) {
			log.error("exportCertificate certinfo is null");
			return null;
		}
		// The stored buffer is Base64 text; it is parsed and then re-encoded, so the caller
		// receives DER bytes.
		X509Certificate cert = getX509Certificate(certinfo.getCertSignBuf());
		if (cert != null) {
			log.info("userCert sbjuect["+cert.getSubjectX500Principal().getName()+"]");
			return cert.getEncoded();
		} else {
			log.error("Error! 获取X509证书错误,parse X509Certificate error");
			log.error("Error! certbuf[" + certinfo.getCertSignBuf() + "]");
		}
		return null;
	}

	/**
	 * <b>验证证书是否有效</b>
	 * @param userCert X509Certificate 要验证的证书对象
	 * @return int 0-证书有效;其他-未验证或证书无效
	 */
	public int verifyCert(X509Certificate userCert){
        log.info(">>verifyCert()");
		// verifySignature runs this same CVM check again before it checks any signature.
		return  CVMService.doCVM(userCert);
	}
	/**
	 * 验证签名
	 * @param plaintext  原文字节数组
	 * @param signature  签名值字节数组
	 * @param cert  签名证书X509Certificate 对象
	 * @return
	 * @throws Exception
	 */
	public int verify(byte[] plaintext, byte[] signature,
			X509Certificate cert) throws Exception {
		log.info(">>verify(plaintext,signature,cert)");
		log.info("getCertFromRAServer=false");

		// Missing inputs throw unchecked exceptions here instead of returning a status code,
		// unlike failures further on.
		if (plaintext == null || plaintext.length == 0) {
			log.error("传入原文为空 plaintext is null");
			throw new RuntimeException("传入原文为空");
		}
		if (signature == null || signature.length == 0) {
			log.error("传入签名值为空 signature is null ");
			throw new RuntimeException("传入签名值为空");
		}
		if (cert == null) {
			log.error("传入X509证书为空  cert is null ");
			throw new RuntimeException("传入X509证书为空");
		}
		log.info("plaintext[HEX:" + DataUtil.transformByteArrayToHexString(plaintext) + "]");
		log.info("signature[HEX:" + DataUtil.transformByteArrayToHexString(signature) + "]");
		log.info("cert[HEX:"+DataUtil.transformByteArrayToHexString(cert.getEncoded())+"]");
		
		return verifySignature(plaintext, signature, cert);
	}
	
	/**
	 * 验证签名值
	 * @param serialNumber   签名证书序列号string
	 * @param plaintext  原文字节数组
	 * @param signature  签名值字节数组
	 * @return
	 * @throws Exception
	 */
	public int verify(String serialNumber, byte[] plaintext, byte[] signature) throws Exception {
		log.info(">>>verify(serialNumber,plaintext,signature)");
		log.info("getCertFromRAServer=true");
		if (plaintext == null || plaintext.length == 0) {
			log.error("传入原文为空 plaintext is null");
			throw new RuntimeException("传入原文为空");
		}
		if (signature == null || signature.length == 0) {
			log.error("传入签名值为空 signature is null ");
			throw new RuntimeException("传入签名值为空");
		}
		if (serialNumber == null) {
			log.error("传入证书序列号为空  serialNumber is null ");
			throw new RuntimeException("传入证书序列号为空");
		}
		log.info("plaintext[HEX:" + DataUtil.transformByteArrayToHexString(plaintext) + "]");
		log.info("signature[HEX:" + DataUtil.transformByteArrayToHexString(signature) + "]");
		log.info("serialNumber[HEX:"+serialNumber+"]");
		
		// The record may be a renewed certificate found through the subject UID rather than the
		// exact serial requested.
		CertInfo certinfo = getCertInfoFromDb(serialNumber);

		if (certinfo == null || certinfo.getCertSignBuf() == null) {
			log.error("certinfo is null");
			log.error("verifyClientSignature return [221]");
			return ISecurityConsts.CERTIFICATE_NOT_FOUND;
		}
		String certBuf = certinfo.getCertSignBuf();

		X509Certificate cert = getX509Certificate(certBuf);
		if (cert == null) {
			log.error("Error! 获取X509证书错误,parse X509Certificate error");
			log.error("Error! certbuf[" + certinfo.getCertSignBuf()+ "]");
			log.error("verifyClientSignature return [219]");
			return ISecurityConsts.CREATE_X509CERTIFICATE_ERROR;
		}

		// The status check comes after the parse check, so a certificate that cannot be parsed
		// reports the parse error even when it is revoked; the comparison ignores case.
		if (certinfo.getStatus() != null&& certinfo.getStatus().equalsIgnoreCase("REVOKE")) {
			log.error("证书被吊销：cert status[" + certinfo.getStatus() + "]");
			log.error("verifyClientSignature return [206]");
			return ISecurityConsts.CERTIFICATE_REVOKED;	
		}
		
		return verifySignature(plaintext, signature, cert);
	}

	/**
	 * 报文加密
	 * @param encryptCert 加密证书对象
	 * @param sourceMsg 待加密的原文字节数组
	 * @return 返回加密后byte[]电子信封字节数组
	 */
	public byte[] MessageEncrypt(X509Certificate encryptCert, byte[] sourceMsg) {
		log.info(">>MessageEncrypt()");
		// Builds an envelope for one recipient; the CMS work is done by the Bouncy Castle based
		// sender.
		Sender sd = new SenderBcImpl();
		sd.addRecipientCert(encryptCert);
		try {
			// If encryption fails with either exception type, the method falls through and returns
			// null.
			byte[] enceydata = sd.encryptMessage(sourceMsg);
			log.error("MessageEncrypt  success");
			log.info("enceydata["+Base64.encode(enceydata)+"]");
			return enceydata;
		} catch (NotSupportException e) {
			log.error(e.getMessage(), e);
		} catch (CryptoException e) {
			log.error(e.getMessage(), e);
		}
		log.error("MessageEncrypt  failed return null");
		return null;
	}
	
	
	/**
	 * 报文解密
	 * @param pfxFilePath 解密证书路径，完整的路径字符串
	 * @param password 解密证书密码字符串
	 * @param keyAlias 解密证书别名
	 * @param encryptBuf 待解密的加密数据，电子信封byte数组
	 * @return  返回解密后byte[]明文字节数组
	 */
	public byte[] MessageDecrypt(String pfxFilePath, String password, String keyAlias,
			byte[] encryptBuf) {
		log.info(">>MessageDecrypt()");
		log.info("pfxFilePath["+pfxFilePath+"]");
		log.info("keyAlias["+keyAlias+"]");
		log.info("encryptBuf["+Base64.encode(encryptBuf)+"]");
		try {
			Recipient rp = new RecipientBcImpl();
			// Only the exact suffixes ".pfx" and ".PFX" take the two-argument branch; for example
			// "key.Pfx" takes the alias branch.
			if(pfxFilePath.endsWith(".pfx") || pfxFilePath.endsWith(".PFX"))
				rp.initCertWithKey(pfxFilePath, password.toCharArray());
			else
				rp.initCertWithKey(pfxFilePath, password.toCharArray(), keyAlias, password.toCharArray());
			
			byte[] sourcedata = rp.decryptMessage(encryptBuf);
			log.error("MessageDecrypt  success");
			return sourcedata;
		} catch (NotSupportException e) {
			log.error(e.getMessage(), e);
		} catch (CryptoException e) {
			log.error(e.getMessage(), e);
		}
		log.error("MessageDecrypt  failed return null");
		return null;
	}
	
	private int verifySignature(byte[] plaintext, byte[] signature,
			X509Certificate cert ) {
		log.info(">>verifySignature(..X509Certificate.)");
		
		try {
			
			log.info("开始证书CVM验证,CVM verifyCert");
			// A nonzero CVM result is returned unchanged, so callers may get a certificate-check
			// code instead of a signature result.
			int ret = CVMService.doCVM(cert);
			log.info("CVM verifyCert  ret[" + ret + "]");
			if(ret!=0){
				log.info("CVM verifyCert 验证未通过");
				return ret;
			}
			
			log.info("开始验证签名值,RecipientBcImpl");
			boolean flag = false;
			Recipient rp = new RecipientBcImpl();
			// The key algorithm is checked both as the name "SM2" and as the SM2 OID string; every
			// other algorithm goes down the RSA path.
			if (cert.getPublicKey().getAlgorithm().equals("SM2")
					|| cert.getPublicKey().getAlgorithm()
							.equals(AlgorithmId.SM2_oid.toString())) {
				log.info("SM2 Verify");
				flag = rp.doVerify(plaintext, signature, cert, "SM3withSM2");

			} else {
				log.info("RSA Verify");
				// compatibleVerify catches its own exceptions and returns false, so RSA failures
				// become SIGNATURE_INVALID, not VERIFICATION_EXCEPTION.
				flag = compatibleVerify(plaintext, signature, cert.getPublicKey());
			}
			
			if (flag) {
				log.info("验证通过  ret[201]");
				return ISecurityConsts.SIGNATURE_VALID;
			} else {
				log.error("验证失败 ret[204]");
				return ISecurityConsts.SIGNATURE_INVALID;
			}
		} catch (NotSupportException e) {
			log.error(e.getMessage(), e);
		} catch (CryptoException e) {
			log.error(e.getMessage(), e);
		}

		// Reached only when the SM2 path throws NotSupportException or CryptoException.
		log.error("验证失败 ret[304]");
		return ISecurityConsts.VERIFICATION_EXCEPTION;
	}

	/***
	 * 兼容验证：用RSA公钥还原签名值中的摘要，并与原文摘要比对
	 * @param plaintext
	 * @param signature
	 * @param publicKey
	 * @return
	 */
	private boolean compatibleVerify(byte[] plaintext, byte[] signature,
			PublicKey publicKey) {
		log.info(">>compatibleVerify(...)");

		try {

			// Re-decodes the key's SubjectPublicKeyInfo DER to get the RSA modulus, which sets the
			// block length for unpadding.
			ASN1InputStream asn1In = new ASN1InputStream(publicKey.getEncoded());
			ASN1Sequence seq = (ASN1Sequence) asn1In.readObject();
			SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo.getInstance(seq);
			RSAPublicKeyStructure pubk = RSAPublicKeyStructure
					.getInstance(pkInfo.getPublicKey());
			BigInteger mod = pubk.getModulus();
			int byteLength = RSACore.getByteLength(mod);
			// The padding object is sized to the modulus length in bytes, so unpad expects a block
			// of exactly that size.
			RSAPadding padding = RSAPadding.getInstance(1, byteLength, null);

			// Raw RSA public-key operation on the signature; the cast needs an RSAPublicKey, and a
			// ClassCastException is not caught here.
			byte[] rsaByte = RSACore.rsa(signature, (RSAPublicKey) publicKey);
			log.debug("解密成功");

			// Removes the padding to leave the DER DigestInfo; malformed padding raises
			// BadPaddingException, which gives false.
			byte[] unpadRsaByte = padding.unpad(rsaByte);
			log.debug("unpading success");

			DerInputStream derIn = new DerInputStream(unpadRsaByte);
			DerValue[] derValues = derIn.getSequence(2);

			// The recovered value must be exactly SEQUENCE { AlgorithmIdentifier, OCTET STRING
			// digest } with no trailing bytes.
			if ((derValues.length != 2) || (derIn.available() != 0)) {
				log.error("decodeSignature失败，SEQUENCE length error");
				throw new IOException("SEQUENCE length error");
			}
			AlgorithmId algId = AlgorithmId.parse(derValues[0]);
			// A digest AlgorithmIdentifier that carries encoded parameters is rejected.
			if (algId.getEncodedParams() != null) {
				log.error("hash算法解析失败");
				throw new IOException("Unexpected AlgorithmId parameters");
			}
			String oid = algId.getOID().toString();
			// Maps the digest OID to an algorithm name that MessageDigest accepts, so the
			// plaintext is hashed with the algorithm the signer named.
			String HashAlgorithm = AlgorithmId.get(oid).toString();

			MessageDigest md = MessageDigest
					.getInstance(HashAlgorithm);
			md.update(plaintext);
			byte[] computedHash = md.digest();
			byte[] signedHash = derValues[1].getOctetString();

			// A digest mismatch is not an exception; it falls through to the false return at the
			// end.
			if (Arrays.equals(signedHash, computedHash)) {
				log.info("compatibleVerify return true");
				return true;
			}

		} catch (InvalidKeyException e) {
			System.out.println(e);
			log.error(e.getMessage(),e.getCause());
		} catch (InvalidAlgorithmParameterException ex) {
			try {
				throw new InvalidKeyException(ex.getMessage());
			} catch (InvalidKeyException e) {
				System.out.println(e);
				log.error(e.getMessage(),e.getCause());
			}
		} catch (IOException e) {
			log.error(e.getMessage(),e.getCause());
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(),e.getCause());
		} catch (BadPaddingException e) {
			log.error(e.getMessage(),e.getCause());
		}
		log.error("compatibleVerify return false");
		return false;
	}
	
	
	private CertInfo getCertInfoFromDb(String serialNumber)
	{
		log.info(">>getCertInfoFromDb(" + serialNumber + ")");

		// The serial text is normalised before the query, so callers may pass it in a different
		// form.
		serialNumber = CertUtils.getICAValidSerialNumber(serialNumber);
		log.info("getICAValidSerialNumber return [" + serialNumber + "]");

		CertDao certDao = new CertDao();
		CertInfo certinfo = certDao.findCertByCertSerialnumber(serialNumber);

		if (certinfo == null || certinfo.getCertSignBuf() == null) {
			log.error("exportCertificate certinfo is null");
			return null;
		}
		try {
			X509Certificate cert = getX509Certificate(certinfo.getCertSignBuf());
			// expired or revoked: look for a renewed certificate by the UID in the subject
			if (!CertUtils.isOnValidPeriod(cert)||certinfo.getStatus().equalsIgnoreCase("REVOKE")) {
				// Extracts the text after "OU=UID:" in the subject, up to the next comma, allowing
				// one optional space around "=" and ":".
				String uid = CertificateUtil.matchSubject(cert,"(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},{0,1})", 0);
				log.info("证书:[" + cert.getSubjectDN().getName()+"];\n使用uid:[" + uid + "]查找更新证书..");
				if(uid!=null){
					CertInfo newcertInfo = certDao.findByCertUID(uid);
					// The renewed record is used only if it has a certificate buffer; otherwise
					// the expired or revoked one is kept.
					if (newcertInfo != null && newcertInfo.getCertSignBuf() != null) {
						certinfo = newcertInfo;
					}
				}
			}
		} catch (Exception e) { 
			log.error(e.getMessage(),e);
		}
		return certinfo;
	}
	
}
