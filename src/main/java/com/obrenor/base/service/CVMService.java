/*
 * Maps the result code of CVM.verifyCertificate for one certificate onto this application's
 * ISecurityConsts codes, logging each outcome. Expired, revoked and issuer failures are returned
 * as codes. An unavailable CRL, an initialisation error, an account mismatch and any other
 * unmatched nonzero code are thrown as RuntimeException. A result of zero means the certificate is
 * valid and is returned as 0.
 */
package com.obrenor.base.service;

import com.obrenor.base.ISecurityConsts;
import com.obrenor.cvm.CVM;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CVMService {
	
	private static final Logger log = Logger.getLogger(CVMService.class);
	
	/**
	 * 调用CVM验证证书
	 * @param cert 待验证的证书
	 * @return 验证结果码
	 */
	
	public static int doCVM(X509Certificate cert){
		log.info(">>doCVM(cert)");
		log.debug("cert:["+cert+"]");
		// A null certificate is rejected before CVM is called, so the caller gets an exception
		// rather than a result code.
		if (cert == null) {
			String msg = "未找到有效的待验证证书";
			log.error(msg);
			throw new RuntimeException(msg);
		}
		int ret = CVM.verifyCertificate(cert);
		String msg = "";
		switch (ret) {
			case CVM.EXPIRED: {
				msg = "证书已过期";
				log.error(msg +"。(EXPIRED(CVM):" + CVM.EXPIRED + ",CERTIFICATE_NOT_IN_VALID_PERIOD:207)");
				return ISecurityConsts.CERTIFICATE_NOT_IN_VALID_PERIOD;
			}
			case CVM.REVOKED: {
				msg = "证书已吊销";
				log.error(msg +"。(REVOKED(CVM):" + CVM.REVOKED + ",CERTIFICATE_REVOKED:206)");
				return ISecurityConsts.CERTIFICATE_REVOKED;
			}
			// This case maps to the same code as a plain revocation, so a revoked certificate is
			// reported as revoked whether or not it has also expired.
			case CVM.REVOKED_AND_EXPIRED:	// 与REVOKED，EXPIRED同等对待
				msg = "证书被吊销且已过期";
				log.error(msg +"。(REVOKED_AND_EXPIRED(CVM):" + CVM.REVOKED_AND_EXPIRED + ",CERTIFICATE_REVOKED:206)");
				return ISecurityConsts.CERTIFICATE_REVOKED;
				
			case CVM.UNKNOWN_ISSUER: {
				// 无效CA或不受支持的CA
				msg = "证书颁发者无效（不支持的颁发者）。(UNKNOWN_ISSUER(CVM):" + CVM.UNKNOWN_ISSUER + ",CERTIFICATE_NOT_ISSUED_BY_CA:212)";
				log.error(msg);
				return ISecurityConsts.CERTIFICATE_NOT_ISSUED_BY_CA;
			}
			case CVM.ILLEGAL_ISSUER: {
				// 顶级CA或叶子证书签名无效
				msg = "验证CA签名失败，疑是伪造证书。(ILLEGAL_ISSUER(CVM):" + CVM.ILLEGAL_ISSUER + ",CERTIFICATE_NOT_ISSUED_BY_CA:212)";
				log.error(msg);
				return ISecurityConsts.CERTIFICATE_NOT_ISSUED_BY_CA;
			}
			// Outcomes that give no verdict on the certificate itself are thrown rather than
			// returned, so a caller that only inspects the return value never mistakes them for a
			// pass or fail code.
			case CVM.CRL_UNAVAILABLE: {
				// CRL不可用，未知状态，应用按业务逻辑处理
				msg = "CRL不可用，未知状态。(CRL_UNAVAILABLE(CVM):" + CVM.CRL_UNAVAILABLE + ")";
				log.error(msg);
				throw new RuntimeException(msg);
			}
			case CVM.INIT_ERROR: {
				// 无可用的支持当前证书的CA, 请检查配置文件或给CVM增加支持的CA
				msg = "CVM初始化错误，请检查配置文件或给CVM增加支持的CA。(CVM_INIT_ERROR(CVM):" + CVM.INIT_ERROR + ")";
				log.error(msg);
				throw new RuntimeException(msg);
			}
			case CVM.ACCOUNT_MISMATCH: {
				msg = "RA账户不匹配。(ACCOUNT_MISMATCH(CVM):" + CVM.ACCOUNT_MISMATCH + ")";
				log.error(msg);
				throw new RuntimeException(msg);
			}
			default: {
				// Zero is the valid result and is returned as 0; any other code not matched above,
				// for example 99, becomes an "unknown error" exception.
				if(ret!=0){
					msg = "未知错误。CVM CODE:" + ret;
					log.error(msg);
					throw new RuntimeException(msg);
				}else{
					msg = "证书有效。";
					log.info(msg);
					return 0;
				}
			}
		}
	}
}
