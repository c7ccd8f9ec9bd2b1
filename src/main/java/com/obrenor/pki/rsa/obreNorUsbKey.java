/*
 * Wraps a ClientSignService for a client-side USB key: presence check, PIN login, certificate and
 * identity export, signing and signature verification. Every method delegates to the service
 * created in the constructor. checkPasswd checks that a key is present before it logs in. Most
 * methods log failures and return null instead of throwing.
 */
package com.obrenor.pki.rsa;

import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.base.service.ClientSignService;
import com.obrenor.util.DataUtil;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class obreNorUsbKey {
    private static final Logger log = Logger.getLogger(obreNorUsbKey.class);
	/**
	 * Set only by the constructors; isUsbKeyExistent is the only method that checks it for null.
	 */
	private ClientSignService cs =null;
	
	public obreNorUsbKey() {
		super();  
		log.info(">>iTrusUsbKey()");
		cs = new ClientSignService();
	}
	
	public obreNorUsbKey(String path) {
		super();  
		log.info(">>iTrusUsbKey(" + path + ")");
		cs = new ClientSignService(path);
	}
	
   /**
     * Check whether the USBKey is plugged in
     *
     * @return String USBKey information, null if the service is not initialized
     */
	public String isUsbKeyExistent(){
		log.info(">>isUsbKeyExistent()");
		if(cs == null){
			log.error("ClientSignService init fail");
			return null;
		}
		return cs.isUsbKeyExist();
	}
	
	/**
	 * 验证USBKEY口令
	 *
	 * @param password byte[] Usbkey密码
     * @return boolean if password is right return TRUE,
	 */
	//验证口令
	public boolean checkPasswd(byte[] password)
	{
		log.info(">>checkPasswd(..)");

		// A login is tried only when the presence query returns non-null.
		if(isUsbKeyExistent() ==null)
		{
			log.error("not find USBkey");
			return false;
		}
				
		char[] pin = new char[password.length];
		
		// Each byte is cast to one char, for example byte 0x31 becomes '1'.
		for(int i=0;i<pin.length;i++)
			pin[i]=(char)password[i];
		
		return cs.loginUsbkey(pin);
	}
	
	
	/**
	 * <b>导出当前Usbkey证书</b>
	 *
	 * @return byte[] 返回证书字节码，其对应的证书对象
	 */
	public byte[] exportCertificate(){
		log.info(">>exportCertificate()");
		try {
			// Returns the DER encoding of the key's certificate; any of the three exceptions gives
			// null.
			return cs.getCert().getEncoded();
		} catch (CertificateEncodingException e) {
			log.error(e.getMessage(), e);
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		log.error("exportCertificate() return null!");
		return null;
	}
	
	/**
	 * <b>获取证书中的身份信息</b>
	 * @return byte[] 返回UTF-8编码
	 */
	public byte[] getUserID(){
		log.info(">>getUserID()");
		try {
			String uid = cs.getUserIdentifier();
			// A null identifier stays null instead of being encoded.
			return uid == null ? null : uid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * 用户使用私钥进行签名，
	 * @param plaintext 要签名的原文
	 * @return 返回签名值
	 */
	public byte[] sign(byte[] plaintext){
		log.info(">>sign()");
		try {
			// Any exception from the service is logged and turned into null.
			return cs.sign(plaintext);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.error("sign(plaintext) return null!");
		return null;
	}
	
	/**
	 * 判断是否已登录
	 * @return
	 */
	public boolean hasLoginOn(){
		log.info(">>hasLoginOn()");
		return cs.hasLoginOn();
	}
	
	/**
	 * <b>获取证书序列号</b>
	 * @return
	 */
	public String GetKeyID() {
        log.info(">>GetKeyID()");
		return cs.getCertSN();
	}
	
	/**
	 * 验证签名值
	 * @param plaintext 验证的签名原文
	 * @param signature 待验证签名值
	 * @return 验证结果代码
	 */
	public int verify(byte[] plaintext, byte[] signature) {
		log.info(">>verify(plaintext[HEX:"+DataUtil.transformByteArrayToHexString(plaintext)
				+"],signature[HEX:"+DataUtil.transformByteArrayToHexString(signature)+"]");
		X509Certificate cert = null;
		try {
			 cert = cs.getCert();
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		// If reading the certificate failed, cert is still null and is passed on as it is, so the
		// result comes from how the service treats a null certificate.
		return cs.verifySignature(plaintext,signature,cert);
	}
}
