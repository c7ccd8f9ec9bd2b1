/*
 * Holds shared constants: config directories and the file paths built from them, signature, digest
 * and cipher algorithm names, charset names, and a regex that takes the UID value from an OU field
 * of the form "OU=UID:value". The client root is computed once, when the interface is loaded, from
 * the easclient.root property. If that property is set to R, the root is R, "config" and
 * "itrusclientcfg" joined with FILE_SPARATOR; if it is unset, the root is user.home joined with
 * "itrusclientcfg". The server root is built the same way from EAS_HOME. Every path below is fixed
 * after loading, so later property changes are ignored.
 */
package com.obrenor.base;

import com.obrenor.util.SystemConstant;

/**
 * CA公用常量
 * 
 *
 */
public interface CAConstant extends SystemConstant {
	/**
	 * 用户目录
	 */
	public static final String USER_HOME = System.getProperty("user.home");

	/**
	 * 客户端配置文件根目录配置
	 */
	public static final String CFG_CLIENT = System.getProperty("easclient.root") == null ? USER_HOME + FILE_SPARATOR + "itrusclientcfg"
			: System.getProperty("easclient.root") + FILE_SPARATOR + "config" + FILE_SPARATOR + "itrusclientcfg";

	/**
	 * 服务器端配置文件根目录配置
	 */
	public static final String CFG_SERVER = System.getProperty("EAS_HOME") == null ? USER_HOME + FILE_SPARATOR + "itrusservercfg"
			: System.getProperty("EAS_HOME") + FILE_SPARATOR + "server" + FILE_SPARATOR + "properties" + FILE_SPARATOR + "itrusservercfg";

	/**
	 * windows根目录
	 */
	public static final String WINDOWS_ROOT = System.getenv("SystemRoot");
	/**
	 * windows32位位库的路径
	 */
	public static final String WINDOWS_SYSTEM32 = WINDOWS_ROOT == null ? null : (WINDOWS_ROOT + FILE_SPARATOR + "system32");

	/**
	 * windows64位位库的路径
	 */
	public static final String WINDOWS_SYSWOW64 = WINDOWS_ROOT == null ? null : (WINDOWS_ROOT + FILE_SPARATOR + "sysWOW64");


	/**
	 * 签名算法 RSA
	 */
	public static final String RSA_SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * 签名算法 SM2
	 */
	public static final String SM2_SIGNATURE_ALGORITHM = "SM3withSM2";

	/**
	 * 节点名
	 */
	public static final String CONFIGNODE_TAGNAME = "NCAPI";

	/**
	 * Charset names for String and stream encoding calls. Java matches charset names
	 * case-insensitively, so the lower-case "gb2312" still resolves.
	 */
	public static final String UTF8 = "UTF-8";

	public static final String GBK = "GBK";

	public static final String GB2312 = "gb2312";

	/**
	 * 日志配置文件
	 */
	public static final String LOG4J_CFG = CFG_CLIENT + FILE_SPARATOR + "log4j.xml";

	/**
	 * This file and every server file below sit under the server root, not the client root.
	 */
	public static final String Server_LOG4J_CFG = CFG_SERVER + FILE_SPARATOR + "serverlog4j.properties";

	public static final String CVM_CFG = CFG_SERVER + FILE_SPARATOR + "cvm.xml";

	/**
	 * P11配置文件地址
	 */
	public static final String P11_CFG = CFG_CLIENT + FILE_SPARATOR + "p11config.xml";

	/**
	 * 服务端配置
	 */
	public static final String ITRUSONE_CFG = CFG_SERVER + FILE_SPARATOR + "itrusone.properties";

	/**
	 * The name has no extension, unlike the other config files.
	 */
	public static final String CODELICENSE = CFG_SERVER + FILE_SPARATOR + "codelicense";

	/**
	 * 数据源配置文件地址
	 */
	String DB_CFG = CFG_SERVER + FILE_SPARATOR + "datasource.properties";

	/**
	 * 服务器证书配置文件名称
	 */
	public static final String SERVERCERT_CONFIG = CFG_SERVER + FILE_SPARATOR + "servercert.properties";

	/**
	 * 正则表达式 证书的OU字段中获取UID字段
	 */
	public static final String REGEXFORUID = "(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},{0,1})";

	/**
	 * Digest algorithm names, as passed to lookups such as MessageDigest.getInstance.
	 */
	public static final String SM3 = "SM3";
	public static final String SHA1 = "SHA1";
	public static final String MD5 = "MD5";
	/**
	 * A full transformation string for Cipher.getInstance, DESede in ECB mode with PKCS5 padding;
	 * interface fields are implicitly public static final even without modifiers.
	 */
	String SYMENCRYPTION_ALGORITHM = "DESede/ECB/PKCS5Padding";
	String SECRETKEY_ALGORITHM = "DESede"; // 对称加密密钥算法
	public static final String IS_FINGER="finger";

}
