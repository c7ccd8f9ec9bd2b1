/*
 * Drives a PKCS#11 USB key for a desktop client: it finds a key by loading each configured
 * provider library, picks the user's certificate from the key, logs the user in, signs data with
 * the matching private key and verifies signatures. The PKCS11 handle, the chosen certificate, its
 * uid and the provider alias are instance state filled lazily. isUsbKeyExist sets p11 and alias,
 * and the first call that needs a certificate runs initUserInfo. sign reads the loaded certificate
 * directly, so getCert, loginUsbkey or a similar call must come first.
 */
package com.obrenor.base.service;

import cn.seltezo.security.pkcs11.jna.PKCS11;
import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.base.CAConstant;
import com.obrenor.base.ClientConfParser;
import com.obrenor.base.ClientConfig;
import com.obrenor.base.ISecurityConsts;
import com.obrenor.base.util.ListDialog;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.util.Base64;
import com.obrenor.util.CertUtils;
import com.obrenor.security.cert.CertificateUtil;
import com.obrenor.util.DataUtil;
import com.obrenor.util.NoMatchingException;
import com.obrenor.util.SystemConstant;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ClientSignService {

	private static final Logger log = Logger.getLogger(ClientSignService.class);
	
	/**
	 * Static but assigned in every constructor, so the most recently built instance decides the
	 * providers and names that all instances read.
	 */
	private static ClientConfig config;
	private PKCS11Service ps = null;
	private PKCS11 p11 = null;
	private X509Certificate cert = null;
	private String uid = null;
	private String alias = "";
	/**
	 * Cleared after the first near-expiry warning in sign, so that dialog appears at most once per
	 * instance.
	 */
	private boolean pointNeeded = true;//证书过期前 30天提示  只提示一次

	public ClientSignService() {
		log.info(">>ClientSignService()");
		config = ClientConfParser.getInstance().getClientConfig();
		ps = new PKCS11Service();
	}
	
	public ClientSignService(String path) {
		log.info(">>ClientSignService("+path+")");
		config = ClientConfParser.getInstance().getClientConfig(path);
		ps = new PKCS11Service();
	}
	/**
	 * USBKey是否存在
	 * @return alias
	 */
	public String isUsbKeyExist() {
		log.info(">>isUsbKeyExistent()");
		// Once a provider has been found, a token-info query confirms the key is still present. If
		// it fails, both the PKCS11 service and this object's cached key, certificate and uid are
		// cleared and null is returned, so the next call scans the providers again.
		if (p11 != null) {
			try {
				ps.getTokenInfo();
				return alias;
			} catch (Exception e) {
				ps.reset();
				reset();
				return null;
			}
		}
		Map<String, String> providers = config.getProviders();
		Map<String, String> aliases = config.getNames();
		log.info("providers" + providers);
		
		if (providers != null) {
			// Providers are tried in the map's iteration order. The first library that loads and
			// reports a key slot wins, and its alias is looked up in the names map under the same
			// provider name.
			for (Iterator<String> it = providers.keySet().iterator(); it.hasNext();) {
				String name = it.next();
				String library = providers.get(name);
				log.debug("name:" + name);
				log.debug("library:" + library);
				
				if(CAConstant.WINDOWS_SYSTEM32 == null){
					log.error("未找到SYSTEM32目录");
					throw new RuntimeException("SYSTEM32 directory not found");
				}
				// Provider libraries are resolved as file names inside the Windows system
				// directory; for example, library "x.dll" becomes the SYSTEM32 path, the separator
				// and "x.dll".
				String providerLibPath = CAConstant.WINDOWS_SYSTEM32.concat(
							SystemConstant.FILE_SPARATOR).concat(library);
				log.debug("providerLibPath:" + providerLibPath);
				p11 = ps.getPKCS11Instance(providerLibPath);
				if(p11 == null){
					log.error("p11 instance is null ");
				}

				if (p11 != null) {
					try {
						long p11slot = ps.getKeySlot();
						// A slot of PKCS11Service.NULL means this library loaded but found no key,
						// so the loop moves on to the next provider.
						if (p11slot == PKCS11Service.NULL)
							continue;
						else {
							log.info("isUsbKeyExistent: YES");
							alias = aliases.get(name);
							return alias;
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} else {
			log.warn("providers is null!");
			throw new RuntimeException("客户端配置文件初始化失败！");
		}
		log.info("UsbKeyExistent return false ");
		return null;
	}

	/**
	 * 获取签名证书的序列号
	 * @return 证书序列号
	 */
	public String getCertSN() {
		log.info(">>getCertSN()");
		try {
			// The certificate is loaded lazily. The second check covers initUserInfo finding no
			// usable certificate, which it signals by leaving cert null rather than by throwing.
			if (cert == null)
				initUserInfo();
			if (cert == null)
				throw new CertificateException("user cert is null,未找到用户证书");
			String serialNumber = cert.getSerialNumber().toString(16);
			
			// toString(16) yields hex digits with a leading '-' for a negative serial. This
			// replace removes that sign, so "-1a2b" becomes "1a2b" before CertUtils normalises the
			// value.
			serialNumber = serialNumber.replaceAll("[^0-9|^a-f|^A-F]", "");
			serialNumber = CertUtils.getICAValidSerialNumber(serialNumber);
			serialNumber = serialNumber.trim();
			log.info(">>return [Serialnumber["+serialNumber.trim()+"]");
			return serialNumber;
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		log.error("Error getCertSN return null");
		return null;
	}

	/**
	 * 返回签名证书中的用户唯一标识
	 * @return 证书唯一标识
	 */
	public String getUserIdentifier() {
		log.info(">>getUserIdentifier()");
		try {
			// uid is set only together with cert by initUserInfo, so it stays null when no
			// certificate on the key carries a UID in its subject.
			if (cert == null) {
				initUserInfo();
			}
			log.info("uid["+uid+"]");
			return uid;
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		log.error("Error getNCUserIdentifier return null");
		return null;
	}
	
	public X509Certificate  getCert() throws CertificateException, PKCS11Exception {
		if (cert == null)
			initUserInfo();
		if (cert == null)
			throw new CertificateException("user cert is null,未找到用户证书");
			return cert;
		}

	/**
	 * 判断是否已经登陆USBKey
	 * @return boolean
	 */
	public boolean hasLoginOn() {
		log.info(">>hasLoginOn()");
		// Only a read-write user session counts as logged in. A read-only user session (state 1),
		// any other state or an exception from the session query yields false.
		try {
			// 判断当前USBKEY是否已经登陆，此处会有重大缺陷
			// 当前USBKEY已登陆，当USBKEY被换掉，且新USBKEY未被登陆，但还是会认为用户已另外登陆
			long sessionState = ps.getSessionState();
			log.info("sessionState["+sessionState+"]");
			// 3 = CKS_RW_USER_FUNCTIONS
			if (sessionState == 3L) {
				log.info("hasLoginOn return true");
				return true;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		log.error("hasLoginOn return false");
		return false;
	}
	
	/**
	 * password loginUsbkey
	 * @param password
	 *            char[]
	 * @return boolean
	 */
	public boolean loginUsbkey(char[] password) {
		log.info(">>loginUsbkey()");
		// The password may be null or empty only when the provider alias is "finger"; the alias is
		// passed on to usbKeyLogin either way.
		if ((password == null || password.length < 1)
				&& !"finger".equalsIgnoreCase(alias)) {
			log.error("passwd is null");
			return false;
		}
		try {
			// The certificate and uid are loaded before login, so a later sign call finds cert
			// already set.
			if (cert == null || uid == null)
				initUserInfo();
			return ps.usbKeyLogin(password, alias);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.error("loginUsbkey return false");
		return false;
	}
	
	
	/**
	 * 使用私钥对数据进行签名
	 * @param plaintext
	 * @return signedData
	 * @throws Exception 
	 */
	public byte[] sign(byte[] plaintext) throws Exception {
		log.info(">>sign()");
		
		log.info("plaintext[HEX:"+DataUtil.transformByteArrayToHexString(plaintext)+"]");
		
		//检查证书有效期
		long num = check_certDate();
		
		//证书过期前30天内提示一次；已过期则签名失败
		if(num>=0&&num<=30&&pointNeeded){
			String msg = "证书有效期还剩余"+num+"天，请联系管理员及时更新";
			log.error(msg);
			try{
				JOptionPane.showMessageDialog(null, msg, "提示", JOptionPane.WARNING_MESSAGE);
			}catch(Exception e){
				log.info(e.getMessage(),e);
			}
			
			pointNeeded = false;
		}
		
		if(num<0){
			String msg = "证书已过期";
			log.info(msg);
			try{
				JOptionPane.showMessageDialog(null, msg, "提示", JOptionPane.WARNING_MESSAGE);
			}catch(Exception e){
				log.info(e.getMessage(),e);
			}
			log.error("证书过期   签名失败 ");
			throw new RuntimeException("证书过期   签名失败");
		}
		
		// The key handle is obtained by passing the loaded certificate to the PKCS11 service.
		long privateKeyHandle = ps.getPrivateKeyHandle(cert);
		
		log.info("privateKeyHandle["+privateKeyHandle+"]");
		
		String signAlgorithm = "SHA1WithRSA";
		
		log.info("cert.getPublicKey().getAlgorithm()["+cert.getPublicKey().getAlgorithm()+"]");
		// Any public-key algorithm other than "RSA" is treated as SM2, which mirrors the algorithm
		// choice in verifySignature.
		if (!cert.getPublicKey().getAlgorithm().equals("RSA")){//验证为SM2证书，进行SM2签名
			log.info("验证为SM2证书   signAlgorithm[SM3WithSM2]");
			signAlgorithm = "SM3WithSM2";
		}

		try {
			
			byte[] sinature = ps.sign(privateKeyHandle, plaintext, signAlgorithm);
			log.info("sinature[HEX:"+Base64.encode(sinature)+"]");
			return sinature;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.error("Error! sign return null"); 
		return null;
	}

	/**
	 * 验证签名
	 * @param plainText 原文
	 * @param signature 签名值
	 * @param cert	签名证书
	 * @return 201-验证通过；204-验证失败；304-验证出错
	 */
	public int verifySignature(byte[] plainText, byte[] signature,X509Certificate cert) {
		log.info(">>verifySignature(..X509Certificate.)");
		try {
			boolean flag = false;
			// This parameter shadows the cert field, so verification uses only the certificate
			// passed in and needs no USB key.
			if (cert == null)
				throw new CryptoException("user cert is null,未找到用户证书");
			Recipient rp = new RecipientBcImpl();
			if (!cert.getPublicKey().getAlgorithm().equals("RSA")) {// SM2签名验证
				log.info("SM2 Verify");
				flag = rp.doVerify(plainText, signature,cert, "SM3withSM2");
			} else {
				log.info("RSA Verify");
				flag = rp.doVerify(plainText, signature, cert, "SHA1withRSA");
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
		log.error("验证失败 ret[304]");
		return ISecurityConsts.VERIFICATION_EXCEPTION;
	}
	
	private void initUserInfo() throws CertificateException, PKCS11Exception {
		log.info(">>initUserInfo()");
		String userid;
		// Builds a uid-to-certificate map from every certificate on the token whose subject has an
		// "OU=UID:" part, allowing one optional space around '=' and ':'. For example,
		// "OU=UID:abc123, CN=..." yields uid "abc123". Certificates without the pattern are logged
		// and skipped, and two certificates with the same uid collapse to the later one.
		HashMap<byte[], X509Certificate> certMap = ps.getCertMap();
		HashMap<String, X509Certificate> matchcertMap = new HashMap<String, X509Certificate>();
		
		X509Certificate x509cert;
		Set<byte[]> certKeyIDs = certMap.keySet();

		for (byte[] certKid : certKeyIDs) {
			x509cert = certMap.get(certKid);
			log.info("certMap for each:(subjectDN)"+x509cert.getSubjectDN().getName());
			try {
				userid = CertificateUtil.matchSubject(x509cert,
						"(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},{0,1})",
						0);
				matchcertMap.put(userid, x509cert);
				log.info("cert match userid["+userid+"]");
			} catch (NoMatchingException e) {
				log.error(e.getMessage());
			}
		}
		// A single candidate is taken without asking. Several candidates open a selection dialog,
		// falling back to a Swing list dialog if the option pane throws. No candidate leaves cert
		// and uid as they were.
		if(matchcertMap.size()==1){
			Map.Entry<String,X509Certificate> en =  matchcertMap.entrySet().iterator().next();			
			uid = en.getKey();
			cert= en.getValue();
		}else if(matchcertMap.size()>1){
			try {
				uid = (String)JOptionPane.showInputDialog(null, "选择用户证书", "请选择登陆用户",JOptionPane.INFORMATION_MESSAGE, null, matchcertMap.keySet().toArray(), matchcertMap.keySet().toArray()[0]);
				// A cancelled dialog returns null, so cert becomes null and callers then report
				// that no user certificate was found.
				cert = matchcertMap.get(uid);
			} catch (Exception e) {
				String[] names = matchcertMap.keySet().toArray(new String[matchcertMap.size()]);
				uid = ListDialog.showDialog(null, null, "选择用户证书","请选择登陆用户", names, names[0], null);	
				cert = matchcertMap.get(uid);
			}
		}
	}
	

	/**
	 * 证书过期检查
	 * @return 距离证书到期的剩余天数
	 */
	private long check_certDate() {
		log.info(">>check_certDate()");
		if(cert == null){
			throw new RuntimeException("user cert is null,未找到用户证书");
		}
		Date curTime = new Date();
		Date certNotAfterdate = cert.getNotAfter();
		// floorDiv rounds toward negative infinity. A certificate that expired 2 hours ago
		// therefore gives -1 rather than 0, and sign rejects it; 30.5 days left gives 30, which
		// triggers the warning.
		int days = (int) Math.floorDiv(certNotAfterdate.getTime() - curTime.getTime(), 1000L*60*60*24);
		return days;
	}
	
	private void reset() {
		log.info(">>reset()");
		// Clears the cached token, certificate and uid but keeps alias and pointNeeded.
		p11 = null;
		cert = null;
		this.uid = null;
	}

	
}
