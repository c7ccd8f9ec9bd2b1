/*
 * Drives a PKCS#11 provider library for a hardware key: it loads the library, takes the first slot
 * with a token present, opens one read-write session and logs a user in. It then lists
 * certificates and private keys by CKA_ID and pairs them, so callers can sign, encrypt and decrypt
 * with key handles held on the token. The pkcs11, slot and session fields are shared state that
 * the token calls read. The expected order is: load the library instance, getKeySlot, usbKeyLogin
 * (which opens the session and builds the pairs), then getPrivateKeyHandle and sign or decode.
 * reset undoes all of this and drops the library instance.
 */
package com.obrenor.base.service;

import cn.seltezo.security.pkcs11.jna.CK_ATTRIBUTE;
import cn.seltezo.security.pkcs11.jna.CK_MECHANISM;
import cn.seltezo.security.pkcs11.jna.CK_SESSION_INFO;
import cn.seltezo.security.pkcs11.jna.CK_TOKEN_INFO;
import cn.seltezo.security.pkcs11.jna.Functions;
import cn.seltezo.security.pkcs11.jna.PKCS11;
import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.util.DataUtil;
import com.obrenor.base.util.PKCS11ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * KEY操作服务类
 */
public class PKCS11Service {

	private static final Logger log = Logger.getLogger(PKCS11Service.class);

	/**
	 * Set after a successful C_Login, so a repeat usbKeyLogin on an already-authenticated session
	 * can be answered by comparing strings instead of calling the token; reset clears it.
	 */
	private String pinPassword = null; // 用户密码

	/**
	 * Sentinel for no slot or no session; getSessionState also returns it when the session state
	 * cannot be read.
	 */
	public static final long NULL = -1l; // 空句柄

	/**
	 * Fixed PIN used only by the "finger" branch of usbKeyLogin, in place of a caller-supplied
	 * password.
	 */
	private static final char[] pPin = new char[] { '~', '~', '~', '~', '~',
			'~', '~', '~', '~', '~', '~', '~', '~', '~', '~', '~' }; // 加密机登陆密码

	private static final long CKM_SM2 = -2097151999L; // sm2算法类型

	/**
	 * C_FindObjects is called once per search with this limit, so at most 100 certificates or 100
	 * private keys are seen.
	 */
	private static final long FINDOBJECTS_MAX = 100L; // 每次查询对象数量

	private static final CK_ATTRIBUTE ATTR_CLASS_PKEY = new CK_ATTRIBUTE(
			0L, 3L); // 查询私钥属性（CKA_CLASS, CKO_PRIVATE_KEY）

	private static final CK_ATTRIBUTE ATTR_CLASS_CERT = new CK_ATTRIBUTE(
			0L, 1L); // 查询证书属性（CKA_CLASS, CKO_CERTIFICATE）

	private PKCS11 pkcs11 = null; // PKCS11实例

	private long[] slots = null; // 槽对象索引s

	private long slot = NULL; // 槽对象索引

	private long session = NULL; // SESSION句柄

	/**
	 * These maps are keyed by byte[] CKA_ID values, and arrays hash by identity, so get with an
	 * equal but separate array misses; initKeyPair therefore matches IDs with Arrays.equals.
	 */
	private HashMap<byte[], PublicKey> pubKeyMap = new HashMap<byte[], PublicKey>();

	private HashMap<byte[], Long> priKeyMap = new HashMap<byte[], Long>();

	private HashMap<byte[], X509Certificate> certMap = new HashMap<byte[], X509Certificate>();

	/**
	 * Built by initKeyPair and null until then, so getCertPriKeyPair and getPrivateKeyHandle
	 * depend on an earlier login.
	 */
	private HashMap<X509Certificate, Long> certPriKeyPair = null;

	private HashMap<PublicKey, Long> pubpriKeyPair = null;

	public PKCS11Service() {

	}

	/**
	 * Load failures are only logged and pkcs11 stays null; getKeySlots checks for that, while the
	 * other token methods dereference it directly.
	 */
	public PKCS11Service(String providerLibPath) {
		log.info(new StringBuilder(">>PKCS11Service(").append(providerLibPath)
				.append(")").toString());
		try {
			pkcs11 = PKCS11.getInstance(providerLibPath, null, "C_GetFunctionList",
					null, false);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Replaces the held instance; on failure the error is logged and the previous value of pkcs11,
	 * possibly null, is returned.
	 */
	public PKCS11 getPKCS11Instance(String providerLibPath) {
		log.info(new StringBuilder(">>getPKCS11Instance[").append(
				providerLibPath).append("]").toString());
		try {
			pkcs11 = PKCS11.getInstance(providerLibPath, null,
					"C_GetFunctionList", null, false);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		return pkcs11;
	}

	/**
	 * 获取KEY设备信息
	 * @return String
	 * @throws PKCS11Exception
	 */
	public String getInfo() throws PKCS11Exception {
		log.info(">>getInfo()");
		String cryptokiInfo = pkcs11.C_GetInfo().toString();
		log.info(new StringBuilder("return cryptokiInfo[").append(cryptokiInfo)
				.append("]").toString());
		return cryptokiInfo;
	}

	/**
	 * 获取槽列表
	 * @return long[]
	 */
	public long[] getKeySlots() {
		log.info(">>getKeySlots()");
		if (pkcs11 == null) {
			log
					.error("pkcs11 instance is null, please Initialize PKCS11<excute getInstance method> ");
			return null;
		}
		try {
			// The true argument asks only for slots that hold a token; a null or empty result
			// clears the cache and returns null.
			slots = pkcs11.C_GetSlotList(true);
			if((null == slots) || (slots.length < 1)){
				slots = null;
				log.error("slots.length<1");
				return null;
			}
		} catch (PKCS11Exception e) {
			log.error("获取slots错误 Error!");
			log.error(e.getMessage(), e);
		}
		if (null == slots) {
			return null;
		}
		log.info(new StringBuilder("slots.length [").append(slots.length)
				.append("]").toString());
		return slots;
	}

	/**
	 * 重新读取key的槽对象
	 * @return long
	 */
	public long getKeySlot() {
		// The slot list is read only when nothing is cached, and the first entry is always chosen;
		// with no slots, slot keeps its old value, which is NULL on a new object.
		log.info(">>getKeySlot()");
		if ((null == slots) || (slots.length < 1)) {
			getKeySlots();
		}
		if ((null != slots) && (slots.length > 0)) {
			slot = slots[0];
		}
		log.info(new StringBuilder("return slot[").append(slot).append("]")
				.toString());
		return slot;
	}

	/**
	 * 获取token（设备）信息
	 * @return String
	 * @throws PKCS11Exception
	 */
	public String getTokenInfo() throws PKCS11Exception {
		log.info(">>getTokenInfo()");
		// Reads the slot field, so getKeySlot must have run first; otherwise NULL is passed as the
		// slot id.
		CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slot);
		String tInfo = tokenInfo.toString();
		log.info(new StringBuilder("return tokenInfo [").append(tInfo)
				.append("]").toString());
		return tInfo;
	}

	/**
	 * 初始化Session
	 */
	public void Opensession() {
		log.info(">>Opensession()");
		// An existing handle is reused only if C_GetSessionInfo still succeeds on it; a handle
		// that fails that check is closed and replaced by a new session.
		if ((NULL != session) && (NULL != getSessionState())) {
			log.info(new StringBuilder("session[").append(session).append("]")
					.toString());
			return;
		}
		if (NULL != session) {
			closeSession();
		}
		try {
			// CKF_SERIAL_SESSION | CKF_RW_SESSION
			session = pkcs11.C_OpenSession(slot, 6L, null, null);
			log.info(new StringBuilder("session[").append(session).append("]")
					.toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Leaves session at NULL, so the next Opensession call tries again from scratch.
			resetSession();
		}
	}

	/**
	 * 获取当前Session状态标志
	 * @return long
	 */
	public long getSessionState() {
		log.info(">>getSessionState()");
		long sessionState = NULL;
		try {
			// Any failure, including a NULL or invalid handle, is logged and becomes the NULL
			// return value, which Opensession treats as a dead session.
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(session);
			sessionState = Functions.ckUlongTojLong(sessionInfo.state);
		} catch (Exception e) {
			log.error(new StringBuilder("sessionState[").append(sessionState)
					.append("]").toString());
			log.error(e.getMessage());
		}
		log.info(new StringBuilder("return sessionState[").append(sessionState)
				.append("]").toString());
		return sessionState;
	}

	/**
	 * 关闭当前session
	 */
	public void closeSession() {
		log.info(">>closeSession()");
		try {
			pkcs11.C_CloseSession(session);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		// Runs even when C_CloseSession fails, so the handle is forgotten in every case.
		resetSession();
	}

	/**
	 * KEY登陆操作
	 * @param password
	 * @param alias
	 * @return boolean
	 * @throws CertificateException
	 * @throws PKCS11Exception
	 */
	public boolean usbKeyLogin(char[] password, String alias) throws CertificateException, PKCS11Exception {	
		log.info(new StringBuilder(">>usbKeyLogin(key type:").append(alias)
				.toString());
		
		System.out.println();
		log.info(new StringBuilder("key type:").append(alias)
				.toString());
		
		// 说明：加密机认证登陆
		if (alias.equalsIgnoreCase("finger")) {
			// State 3 means a user is already logged in, so the code logs out before logging in
			// again.
			if (getSessionState() == 3L) { // CKS_RW_USER_FUNCTIONS
				pkcs11.C_Logout(session);
			}
			try {
				pkcs11.C_Login(session, 1L, pPin); // CKU_USER
				initKeyPair();
				return true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// 说明：usb key登陆
		else {
			if (null == password) {
				log.error("password is null");
				return false;
			}
			if (NULL == session) {
				Opensession();
			}
			// When a user is already authenticated, the cached pinPassword decides the result. A
			// matching password rebuilds the pairs and returns true. A different password returns
			// false without calling the token. With no cached password, the code falls through to
			// a real C_Login.
			if (getSessionState() == 3L) { // 用户已认证（CKS_RW_USER_FUNCTIONS）
				if (null != pinPassword
						&& pinPassword.equals(String.valueOf(password))) {
					initKeyPair();
					log.info("UKey has login  check again return true");
					return true;
				} else if (null != pinPassword) {
					log.info("UKey has login  check again return false");
					return false;
				} else {
					log
							.info("sessionState == CKS_RW_USER_FUNCTIONS but pinPass ==null ,continue");
				}
			}
			try {
				// A PKCS11Exception thrown by initKeyPair is also caught below and checked like a
				// login error; a CertificateException propagates to the caller.
				pkcs11.C_Login(session, 1L, password); // CKU_USER
				pinPassword = String.valueOf(password);
				initKeyPair();
				log.info("usbKeyLogin return true");
				return true;
			} catch (PKCS11Exception e) {
				String p11msg = e.getLocalizedMessage();
				log.info(new StringBuilder("p11msg[").append(p11msg).append("]")
						.toString());
				// The exception text is matched against the return-code names. If the user is
				// already logged in, the code logs out and logs in a second time; errors from that
				// retry propagate, and pinPassword is not updated on this path.
				if ("CKR_USER_ALREADY_LOGGED_IN".equals(p11msg)) {
					pkcs11.C_Logout(session);
					pkcs11.C_Login(session, 1L, password);
					initKeyPair();
					log.info("usbKeyLogin return true");
					return true;
				} else if ("CKR_PIN_LOCKED".equals(p11msg)) {
					String txt = "密码多次输错，KEY已被锁";
					JOptionPane.showMessageDialog(null, txt, "警告",
							JOptionPane.WARNING_MESSAGE);
					String msg = "密码多次输错，KEY已被锁。(CKR_PIN_LOCKED CODE:164)";
					log.error(msg);
					log.info("usbKey has locked return false");
				}
			}

		}
		log.info("usbKeyLogin return false");
		return false;
	}

	/**
	 * 初始化KEY私钥和公钥
	 * @throws CertificateException
	 * @throws PKCS11Exception
	 */
	public void initKeyPair() throws CertificateException, PKCS11Exception {
		log.info(">>initKeyPair()");
		// getCertMap must run first, because it opens the session that getPriKeyMap then searches
		// without opening one itself.
		HashMap<byte[], X509Certificate> certs = getCertMap();
		HashMap<byte[], Long> priKeys = getPriKeyMap();
		HashMap<byte[], PublicKey> pubKeys = getPubKeyMap();
		// PrivateKey, Certificate list
		certPriKeyPair = new HashMap<X509Certificate, Long>();
		pubpriKeyPair = new HashMap<PublicKey, Long>();

		Set<byte[]> certKeyIDs = certs.keySet();
		Set<byte[]> priKeyIDs = priKeys.keySet();
		Set<byte[]> pubKeyIDs = pubKeys.keySet();

		// 根据KEY IDs 配对私钥与证书
		for (byte[] certKid : certKeyIDs) {
			for (byte[] priKid : priKeyIDs) {
				if (Arrays.equals(certKid, priKid)) {
					certPriKeyPair.put(certs.get(certKid), priKeys.get(priKid));
					log.info(new StringBuilder("get a match ,cert subject[")
							.append(
									certs.get(certKid)
											.getSubjectX500Principal().getName())
							.append("]").toString());
				}
			}
		}
		// 根据KEY IDs 配对公钥与私钥
		for (byte[] pubKid : pubKeyIDs) {
			for (byte[] priKid : priKeyIDs) {
				if (Arrays.equals(pubKid, priKid)) {
					pubpriKeyPair.put(pubKeys.get(pubKid), priKeys.get(priKid));
					log.info(new StringBuilder("get a match ,pubKid[").append(
							pubKid).append("]").toString());
				}
			}
		}
	}

	/**
	 * 获取KEY中的所有证书
	 * @return
	 * @throws PKCS11Exception
	 * @throws CertificateException
	 */
	public HashMap<byte[], X509Certificate> getCertMap() throws PKCS11Exception,
			CertificateException {
		log.info(">>getCertMap()");
		Opensession();
		certMap = new HashMap<byte[], X509Certificate>();
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] { ATTR_CLASS_CERT };
		// Init, one FindObjects call and Final must run in this order on the session before
		// another search can start.
		pkcs11.C_FindObjectsInit(session, attrs);
		long[] certHandles = pkcs11.C_FindObjects(session, FINDOBJECTS_MAX);
		pkcs11.C_FindObjectsFinal(session);

		log.debug(new StringBuilder("Find Certificate Handles:").append(
				certHandles.length).toString());
		// 根据证书句柄，获取ID值与证书值。（CKA_ID, CKA_VALUE）
		for (long handle : certHandles) {
			// Index 0 is read back as the ID and index 1 as the encoded certificate.
			attrs = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(258L),
					new CK_ATTRIBUTE(17L) };
			pkcs11.C_GetAttributeValue(session, handle, attrs);
			log
					.debug(new StringBuilder(
							"C_GetAttributeValue with Certificate handle:")
							.append(handle).toString());
			byte[] kid = attrs[0].getByteArray();
			log.debug("CKA_ID:[".concat(DataUtil.transformByteArrayToHexString(
					kid, true)).concat("]"));
			final byte[] bytes = attrs[1].getByteArray();
			log
					.debug("CKA_VALUE:["
							.concat(DataUtil.transformByteArrayToHexString(
									bytes, true)).concat("]"));
			// A certificate object with no value aborts the whole scan; the exception leaves
			// initKeyPair, and certMap keeps only the entries collected so far.
			if (bytes == null) {
				throw new CertificateException(
						"unexpectedly retrieved null byte array");
			}
			try {
				// Parsing uses the named JCA provider; a parse failure or a missing provider is
				// logged and only that certificate is skipped.
				CertificateFactory cf = CertificateFactory.getInstance("X.509",
						"TopSM");
				final X509Certificate cert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(bytes));
				log.debug("Conert Certificate:\n".concat(cert.toString()));
				// A certificate without a CKA_ID is parsed but not stored, so it can never be
				// paired.
				if (attrs[0].pValue != null) {
					certMap.put(kid, cert);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return certMap;
	}

	/**
	 * 读取包含私钥
	 * @return
	 * @throws PKCS11Exception
	 */
	public HashMap<byte[], Long> getPriKeyMap() throws PKCS11Exception {
		log.info(">>getPriKeyMap()");
		// Uses the session opened by an earlier getCertMap call.
		priKeyMap = new HashMap<byte[], Long>();
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] { ATTR_CLASS_PKEY };
		pkcs11.C_FindObjectsInit(session, attrs);
		long[] privateKeyHandles = pkcs11.C_FindObjects(session,
				FINDOBJECTS_MAX);
		pkcs11.C_FindObjectsFinal(session);
		log.debug(new StringBuilder("Find PrivateKey Handles:").append(
				privateKeyHandles.length).toString());

		// KEY的私钥句柄和私钥ID（CKA_ID）
		for (long handle : privateKeyHandles) {
			attrs = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(258L) };
			pkcs11.C_GetAttributeValue(session, handle, attrs);
			log
					.debug(new StringBuilder(
							"C_GetAttributeValue with PrivateKey handle:")
							.append(handle).toString());
			// A key without a CKA_ID is stored under a new empty array; identity hashing gives
			// each such key its own entry.
			byte[] kid = new byte[0];
			if (attrs[0].pValue != null) {
				kid = attrs[0].getByteArray();
			}
			log.debug("CKA_ID:[".concat(DataUtil.transformByteArrayToHexString(
					kid, true)).concat("]"));
			priKeyMap.put(kid, handle);
			log.debug("Find a match.");
		}
		return priKeyMap;
	}

	/**
	 * 获取KEY中的所有公钥
	 * @return
	 * @throws PKCS11Exception
	 */
	public HashMap<byte[], PublicKey> getPubKeyMap() throws PKCS11Exception {
		log.info(">>getPubKeyMap()");

		// Returns the held map as it is, without searching the token.
		return pubKeyMap;
	}

	/**
	 * 根据证书获取对应的私钥句柄
	 * @return
	 */
	public long getPrivateKeyHandle(Certificate cert) {
		log.info(">>getPrivateKeyHandle()");
		// The Long lookup result is unboxed, so this throws NullPointerException when initKeyPair
		// has not run or cert is not in the map. Certificate.equals compares encoded forms, so an
		// equal certificate parsed elsewhere still matches.
		long privateKeyHandle = getCertPriKeyPair().get(cert);
		log.info(new StringBuilder("return privateKeyHandle[").append(
				privateKeyHandle).append("]").toString());
		return privateKeyHandle;
	}

	/**
	 * 加密机签名（KEY中）
	 * @param privateKeyHandle
	 * @param plaintext
	 * @param algorithm
	 * @return byte[]
	 * @throws PKCS11Exception
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public byte[] sign(long privateKeyHandle, byte[] plaintext,
			String algorithm) throws PKCS11Exception, NoSuchAlgorithmException,
			SignatureException {
		log.info(">>sign()");
		log.info(new StringBuilder("algorithm[").append(algorithm).append("]")
				.toString());

		byte[] signature = null;

		// Algorithm names are matched case-insensitively; the SM2 branch signs plaintext exactly
		// as given.
		if (algorithm.equalsIgnoreCase("SM3withSM2")) {
			log.info("Sm2证书,调用SM2签名接口");
			log.info("Sm2证书,签名机制["+CKM_SM2+"]");
			// C_SignInit binds the mechanism and key handle to the session and must precede C_Sign
			// on that same session.
			pkcs11.C_SignInit(session, new CK_MECHANISM(CKM_SM2),
					privateKeyHandle);
			log.info(new StringBuilder("Sm2证书,CK_MECHANISM[").append(
					new CK_MECHANISM(CKM_SM2).getMechanism()).append("]")
					.toString());
			signature = pkcs11.C_Sign(session, plaintext);

		} else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
			// CKM_RSA_PKCS
			log.info("RSA证书,调用RSA签名接口");
			log.info("RSA证书,签名机制[1]");
			pkcs11.C_SignInit(session, new CK_MECHANISM(1L),
					privateKeyHandle);
			log.info(new StringBuilder("RSA证书,CK_MECHANISM[").append(
					new CK_MECHANISM(1L).getMechanism()).append("]")
					.toString());
			// On this branch the token signs the bytes that PKCS11ServiceUtil derives from
			// plaintext, never plaintext itself.
			byte[] md = PKCS11ServiceUtil.getFormateData(plaintext, algorithm);
			byte[] b = PKCS11ServiceUtil.encodeSignature(md, algorithm);
			signature = pkcs11.C_Sign(session, b);

		} else {
			// Any other name ends in an unchecked RuntimeException, not NoSuchAlgorithmException.
			throw new RuntimeException(
					new StringBuilder("does not support such algorithm[")
							.append(algorithm).append("]").toString());
		}
		return signature;
	}

	/**
	 * 证书验签操作
	 * @param plaintext
	 * @param signature
	 * @param cert
	 * @param signAlgorithm
	 * @return
	 * @throws Exception
	 */
	public boolean verify(byte[] plaintext, byte[] signature,
			Certificate cert, String signAlgorithm) throws Exception {
		log.info(">>verify()");
		// Always throws, whatever the arguments.
		throw new RuntimeException("this method is not enabled,该方法尚未启用");
	}

	/**
	 * 非对称加密
	 * @param algorithm
	 * @param in
	 * @param pubkey
	 * @return
	 * @throws PKCS11Exception
	 */
	public byte[] encode(String algorithm, byte[] in, long pubkey)
			throws PKCS11Exception {
		log.info(">>encode()");
		// Output goes into a fixed 1024-byte buffer, and dret, the length the token reports, trims
		// it; for example, dret 128 yields a 128-byte result.
		byte[] outtmp = new byte[1024];
		int dret = -1;
		// The signature-algorithm names select the cipher mechanism here; pubkey is a token object
		// handle, not key material.
		if (algorithm.equalsIgnoreCase("SM3withSM2")) {
			pkcs11.C_EncryptInit(session, new CK_MECHANISM(CKM_SM2), pubkey);
			dret = pkcs11.C_Encrypt(session, in, 0, in.length, outtmp, 0,
					outtmp.length);
		} else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
			pkcs11.C_EncryptInit(session, new CK_MECHANISM(1L),
					pubkey);
			dret = pkcs11.C_Encrypt(session, in, 0, in.length, outtmp, 0,
					outtmp.length);
		} else {
			throw new RuntimeException(
					new StringBuilder("does not support such algorithm[")
							.append(algorithm).append("]").toString());
		}
		byte[] out = new byte[dret];
		System.arraycopy(outtmp, 0, out, 0, dret);
		log.info(new StringBuilder("encode return ret[").append(dret).append(
				"]").toString());
		return out;
	}

	/**
	 * 非对称解密
	 * @param algorithm
	 * @param in
	 * @param privateKeyHandle
	 * @return
	 * @throws PKCS11Exception
	 */
	public byte[] decode(String algorithm, byte[] in, long privateKeyHandle)
			throws PKCS11Exception {
		log.info(">>decode()");
		// Uses the same buffer scheme as encode: the token writes into 1024 bytes, which are then
		// copied into an array of exactly dret bytes.
		byte[] outtmp = new byte[1024];
		int dret = -1;
		if (algorithm.equalsIgnoreCase("SM3withSM2")) {
			pkcs11.C_DecryptInit(session, new CK_MECHANISM(CKM_SM2),
					privateKeyHandle);
			dret = pkcs11.C_Decrypt(session, in, 0, in.length, outtmp, 0,
					outtmp.length);
		} else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
			pkcs11.C_DecryptInit(session, new CK_MECHANISM(1L),
					privateKeyHandle);
			dret = pkcs11.C_Decrypt(session, in, 0, in.length, outtmp, 0,
					outtmp.length);
		} else {
			throw new RuntimeException(
					new StringBuilder("does not support such algorithm[")
							.append(algorithm).append("]").toString());
		}
		byte[] out = new byte[dret];
		System.arraycopy(outtmp, 0, out, 0, dret);
		log.info(new StringBuilder("decode return ret[").append(dret).append(
				"]").toString());
		return out;
	}

	/**
	 * 非对称解密（与decode相同）
	 * @param algorithm
	 * @param in
	 * @param privateKeyHandle
	 * @return
	 * @throws PKCS11Exception
	 */
	public byte[] initRSAKey(String algorithm, byte[] in, long privateKeyHandle)
			throws PKCS11Exception {
		// Performs the same decryption as decode, with the same mechanism choice and 1024-byte
		// buffer, and its log lines read as decode.
		log.info(">>decode()");
		byte[] outtmp = new byte[1024];
		int dret = -1;
		if (algorithm.equalsIgnoreCase("SM3withSM2")) {
			pkcs11.C_DecryptInit(session, new CK_MECHANISM(CKM_SM2),
					privateKeyHandle);
			dret = pkcs11.C_Decrypt(session, in, 0, in.length, outtmp, 0,
					outtmp.length);
		} else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
			pkcs11.C_DecryptInit(session, new CK_MECHANISM(1L),
					privateKeyHandle);
			dret = pkcs11.C_Decrypt(session, in, 0, in.length, outtmp, 0,
					outtmp.length);
		} else {
			throw new RuntimeException(
					new StringBuilder("does not support such algorithm[")
							.append(algorithm).append("]").toString());
		}
		byte[] out = new byte[dret];
		System.arraycopy(outtmp, 0, out, 0, dret);
		log.info(new StringBuilder("decode return ret[").append(dret).append(
				"]").toString());
		return out;
	}

	public HashMap<X509Certificate, Long> getCertPriKeyPair() {
		// Returns the live map itself, which is null before the first initKeyPair; changes a
		// caller makes affect later getPrivateKeyHandle lookups.
		log.info(">>getCertPriKeyPair()");
		return certPriKeyPair;
	}

	public HashMap<PublicKey, Long> getPubpriKeyPair() {
		log.info(">>getPubpriKeyPair()");
		return pubpriKeyPair;
	}

	/**
	 * 复位
	 */
	public void reset() {
		log.info(">>reset()");
		log.info("reset contains:logout,reset slot/pinPassword/pkcs11/session "
				+ "& empty pubKeyMap/priKeyMap/certMap");

		try {
			// Logout runs before pkcs11 is cleared, and pkcs11 must not be null here; afterwards
			// an open session is closed.
			pkcs11.C_Logout(session);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		if (NULL != session) {
			closeSession();
		}
		pinPassword = null;
		// From here on there is no library instance, so getPKCS11Instance must run again before
		// any token call; certPriKeyPair and pubpriKeyPair keep their contents until the next
		// initKeyPair.
		pkcs11 = null;
		slot = NULL;
		session = NULL;
		pubKeyMap = new HashMap<byte[], PublicKey>();
		priKeyMap = new HashMap<byte[], Long>();
		certMap = new HashMap<byte[], X509Certificate>();
	}

	/**
	 * 重置SESSION句柄（ID）
	 */
	private void resetSession() {
		log.info(">>resetSession()");
		// Only forgets the handle; it does not close anything on the token.
		session = NULL;
	}

}
