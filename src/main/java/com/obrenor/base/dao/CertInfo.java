/*
 * Plain data holder for one certificate row. Each field holds exactly what its setter was given,
 * with no parsing or checking of the Base64 text or the status value.
 */
package com.obrenor.base.dao;

/**
 * OBRENOR_CERTINFO表中的证书记录
 */
public class CertInfo {
	/** CERT_SIGN_BUF：Base64编码的证书 */
	private String certSignBuf;
	/** CERT_SERIALNUMBER */
	private String certSerialnumber;
	/** USER_ADDTIONAL_FIELD1：用户UID */
	private String userId;
	/** CERT_STATUS：REVOKE表示已吊销 */
	private String status;

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}

	public void setCertSerialnumber(String certSerialnumber) {
		this.certSerialnumber = certSerialnumber;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
