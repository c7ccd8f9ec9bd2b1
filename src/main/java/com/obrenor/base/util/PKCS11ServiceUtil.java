/*
 * Prepares data for a raw RSA signing mechanism in two steps: getFormateData hashes the plaintext
 * with SHA-1, and encodeSignature wraps that digest in a DER DigestInfo. Both accept only
 * SHA1withRSA, in any letter case, and throw NoSuchAlgorithmException otherwise, so the hash and
 * the OID always match.
 */
package com.obrenor.base.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * 签名数据处理：为只做填充的RSA机制（CKM_RSA_PKCS）先计算摘要并编码为DigestInfo
 */
public class PKCS11ServiceUtil {

	private static final ASN1ObjectIdentifier SHA1_OID = new ASN1ObjectIdentifier("1.3.14.3.2.26");

	/**
	 * 计算原文摘要
	 * 
	 * @param plaintext
	 *            原文
	 * @param algorithm
	 *            签名算法，如 SHA1withRSA 或 SHA1WithRSA
	 */
	public static byte[] getFormateData(byte[] plaintext, String algorithm) throws NoSuchAlgorithmException {
		checkAlgorithm(algorithm);
		return MessageDigest.getInstance("SHA-1").digest(plaintext);
	}

	/**
	 * 摘要编码为DER格式的DigestInfo（算法标识带NULL参数）
	 */
	public static byte[] encodeSignature(byte[] digest, String algorithm) throws NoSuchAlgorithmException,
			SignatureException {
		checkAlgorithm(algorithm);
		try {
			// With a 20-byte SHA-1 digest the result is 35 bytes: a 15-byte DigestInfo header
			// followed by the digest.
			return new DigestInfo(new AlgorithmIdentifier(SHA1_OID, DERNull.INSTANCE), digest)
					.getEncoded("DER");
		} catch (IOException e) {
			// Encoding errors are reported as SignatureException to fit the method's throws
			// clause.
			throw new SignatureException(e.getMessage());
		}
	}

	/**
	 * 只支持SHA1withRSA（大小写不限）
	 */
	private static void checkAlgorithm(String algorithm) throws NoSuchAlgorithmException {
		if (!"SHA1withRSA".equalsIgnoreCase(algorithm)) {
			throw new NoSuchAlgorithmException(algorithm);
		}
	}
}
