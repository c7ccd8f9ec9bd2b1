/*
 * Loads the server's settings from several property files and one XML file into a single shared
 * ServerConfig, which lives in static fields behind a lazily created singleton. Each
 * getServerConfig call runs four readers in a fixed order: service endpoint, database, CVM module,
 * then signing certificate. Each reader writes into the same ServerConfig. The server certificate
 * is then loaded through ServerKeyStore from those values and checked against a license file with
 * CodeEnvCheck. Success sets a static flag, so later calls return the cached object without
 * rereading. The database and certificate readers may also rewrite their files, replacing
 * plaintext passwords with DESUtil-encrypted ones.
 */
package com.obrenor.base;

import com.obrenor.base.service.CodeEnvCheck;
import com.obrenor.base.service.ServerKeyStore;
import com.obrenor.base.util.ConfigParserUtil;
import com.obrenor.base.util.DESUtil;
import com.obrenor.cvm.CVM;
import com.obrenor.util.SystemConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** 服务器端配置文件读取 */
public class ServerConfParser {
	private static final Logger log = Logger.getLogger(ServerConfParser.class);
	
	/**
	 * Created under the class lock in getInstance; volatile so the unlocked first check sees a
	 * fully constructed object.
	 */
	private static volatile ServerConfParser instance = null;
	/**
	 * Shared by both getServerConfig overloads and every reader, each of which mutates it in
	 * place, so a partly read config is what callers receive on the license-absent path.
	 */
	private static ServerConfig serverConfig = new ServerConfig();
	/**
	 * Set only after all readers and the license check succeed; while it is false, every call
	 * rereads the files.
	 */
	private static boolean initflag = false;
	
	private static final String SENSITIVE_PATTERN = "(.*ExampleVendor.*)|(.*示例厂商.*),";
	
	/**
	 * 私有构造函数
	 */
	private ServerConfParser() {
		super();
	}
	
	/**
	 * 获取实例唯一对象
	 */
	public static ServerConfParser getInstance() {
		
		//双重锁检查机制
		if(instance == null) {
			synchronized (ServerConfParser.class) {
				if(instance == null) {
					// The BC provider is registered once, before the first instance is published,
					// because getServerConfig reads Security.getProvider("BC") and would fail on
					// null without it.
					if(Security.getProvider("BC") == null) {
						Security.addProvider(new BouncyCastleProvider());						
					}
					instance = new ServerConfParser();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 获取服务器端配置信息对象
	 */
	public ServerConfig getServerConfig() {
		log.info(">>getServerConfig()");
		// 获取引入的bcprov的版本类型
		log.info("bcprov version:[" + Security.getProvider("BC").getVersion() + "]");
		// 获取引入的bcprov包的绝对路径
		Class clazz = BouncyCastleProvider.class;
		String splitflag = ".class";
		// Resolves the provider's own class file, whose path points inside the jar it was loaded
		// from; this logging runs on every call, even when the cached config is returned below.
		String clsPath = clazz.getResource(clazz.getSimpleName() + splitflag).getPath();
		log.info("bcprov Jar AbsolutePath:[" + clsPath + "]");
		if(initflag) {
			return serverConfig;
		}
		try {
			// Order matters: obmConfig must fill the signing-certificate fields before
			// ServerKeyStore reads serverConfig in the next step.
			svsConfig(CAConstant.ITRUSONE_CFG);
			dbConfig(CAConstant.DB_CFG);
			cvmConfig(CAConstant.CVM_CFG);
			obmConfig(CAConstant.SERVERCERT_CONFIG);

			// The certificate is read using the paths, type, alias and passwords that obmConfig
			// has just stored.
			X509Certificate cert = ServerKeyStore.getInstance(serverConfig).getCert();
			
			boolean flag = CodeEnvCheck.check(CAConstant.CODELICENSE, cert);
			// The RuntimeException thrown here is caught by the catch below and, since its message
			// is not "NullPoint", is rethrown as the generic initialization failure.
			if(!flag) {
				serverConfig = null;
				log.error("CA安全策略验失败，请联系CA厂商申请安全策略文件");
				throw new RuntimeException("CA安全策略验失败，请联系CA厂商申请安全策略文件");
			}
			
			initflag = true;
			log.info("get ServerConfig end!");
		} catch(Exception e) {
			// "NullPoint" is the message obmConfig throws when the certificate config file is
			// missing or, with encryption off, has no signcertpath.
			if("NullPoint".equals(e.getMessage())){
				File file = new File(CAConstant.CODELICENSE);
				// With no license file either, the CVM CRL context keys are logged and the partly
				// filled config is returned without setting initflag, so the next call tries
				// again.
				if(!file.exists()) {
					Hashtable map = CVM.getCRLContexts();
					Set issues = map.keySet();
					for (Iterator iterator = issues.iterator(); iterator.hasNext();) {
						String issue = (String) iterator.next();
						log.error("EAS750升级专用许可" + issue);
					}
					return serverConfig;
				}
			}
			log.error(e.getMessage(),e);
			throw new RuntimeException("serverConfig initialize failed 服务端配置文件初始化失败");
		}
		return serverConfig;
	}
	
	/**
	 * Runs the same sequence as getServerConfig(), but reads every file from
	 * <config>/itrusservercfg/ instead of the CAConstant paths; a null config falls back to the
	 * no-argument overload.
	 */
	public ServerConfig getServerConfig(String config) {
		log.info(">>getServerConfig(" + config + ")");
		// 获取引入的bcprov的版本类型
		log.info("bcprov version:[" + Security.getProvider("BC").getVersion() + "]");
		// 获取引入的bcprov包的绝对路径
		Class clazz = BouncyCastleProvider.class;
		String splitflag = ".class";
		String clsPath = clazz.getResource(clazz.getSimpleName() + splitflag).getPath();
		log.info("bcprov Jar AbsolutePath:[" + clsPath + "]");
		// The cache check comes before the null test, so once initialization has succeeded the
		// argument is ignored.
		if(initflag) {
			return serverConfig;
		}
		if(config == null) return getServerConfig();
		try {
			// For example, config "/opt/app" with FILE_SPARATOR "/" gives
			// "/opt/app/itrusservercfg/itrusone.properties".
			String obrenorOneconfig = config.concat(SystemConstant.FILE_SPARATOR).concat("itrusservercfg").concat(SystemConstant.FILE_SPARATOR).concat("itrusone.properties");
			String dbconfig = config.concat(SystemConstant.FILE_SPARATOR).concat("itrusservercfg").concat(SystemConstant.FILE_SPARATOR).concat("datasource.properties");
			String obsmconfig = config.concat(SystemConstant.FILE_SPARATOR).concat("itrusservercfg").concat(SystemConstant.FILE_SPARATOR).concat("servercert.properties");
			String cvmconfig = config.concat(SystemConstant.FILE_SPARATOR).concat("itrusservercfg").concat(SystemConstant.FILE_SPARATOR).concat("cvm.xml");
			String licenseconfig =  config.concat(SystemConstant.FILE_SPARATOR).concat("itrusservercfg").concat(SystemConstant.FILE_SPARATOR).concat("codelicense");
			svsConfig(obrenorOneconfig);
			dbConfig(dbconfig);
			cvmConfig(cvmconfig);
			obmConfig(obsmconfig);

			X509Certificate cert = ServerKeyStore.getInstance(serverConfig).getCert();
			
			// The license is read from the same directory as the other files.
			boolean flag = CodeEnvCheck.check(licenseconfig, cert);
			if(!flag) {
				serverConfig = null;
				log.error("CA安全策略验失败，请联系CA厂商申请安全策略文件");
				throw new RuntimeException("CA安全策略验失败，请联系CA厂商申请安全策略文件");
			}
			
			initflag = true;
			log.info("get ServerConfig end!");
		} catch(Exception e) {
			if("NullPoint".equals(e.getMessage())){
				// This existence test uses the default CAConstant.CODELICENSE path, not
				// licenseconfig.
				File file = new File(CAConstant.CODELICENSE);
				if(!file.exists()) {
					Hashtable map = CVM.getCRLContexts();
					Set issues = map.keySet();
					for (Iterator iterator = issues.iterator(); iterator.hasNext();) {
						String issue = (String) iterator.next();
						log.error(SENSITIVE_PATTERN);
						log.error("EAS750升级专用许可" + issue);
					}
					return serverConfig;
				}
			}
			log.error(e.getMessage(),e);
			throw new RuntimeException("serverConfig initialize failed 服务端配置文件初始化失败");
		}
		return serverConfig;
	}
	
	/**
	 * 签名证书配置信息读取（需要加解密处理）
	 * @param path
	 * @throws Exception
	 */
	private void obmConfig(String path) throws Exception {
		log.info(">>obmConfig()");
		if(new File(path).exists()) {
			ConfigParserUtil prop = new ConfigParserUtil();
			InputStream in = new FileInputStream(path);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			
			String signcertpath = prop.getProperty("signcertpath");
			String encodecertpath = prop.getProperty("encodecertpath");
			String signfilepwd = prop.getProperty("signfilepwd");
			String signcerttype = prop.getProperty("signcerttype");
			String signkeyalias = prop.getProperty("signkeyalias");
			String signkeypass = prop.getProperty("signkeypass");
			String certEncryptionEnabled =  prop.getProperty("certEncryptionEnabled");
			String certEncryption = prop.getProperty("certEncryption");
			
			//赋值后所有参数全部是明文形式的	
			serverConfig.setSigncertpath(signcertpath);
			serverConfig.setSigncerttype(signcerttype);
			serverConfig.setSignkeyalias(signkeyalias);
			serverConfig.setEncodecertpath(encodecertpath);
			
			// Both flags are compared case-insensitively with "true"; if certEncryptionEnabled is
			// absent, the passwords are used exactly as read.
			if(certEncryptionEnabled != null && certEncryptionEnabled.equalsIgnoreCase("true")){
				// certEncryption=true marks the file's passwords as already encrypted, so they are
				// decrypted for use.
				if(certEncryption != null && certEncryption.equalsIgnoreCase("true")){
					if(signfilepwd != null){
						signfilepwd = DESUtil.decrymessage(signfilepwd);
					}
					if(signkeypass != null){
						signkeypass = DESUtil.decrymessage(signkeypass);
					}
				}else{
					//第一次需要加密时
					if(signfilepwd != null)
					{
						// Only the file receives the encrypted values; the local variables keep
						// the plaintext, which is what serverConfig gets below.
						String enc_signfilepwd = DESUtil.encrymessage(signfilepwd);
						prop.setProperty("signfilepwd", enc_signfilepwd);
					}
					if(signkeypass != null)
					{
						String enc_signkeypass = DESUtil.encrymessage((signkeypass));
						prop.setProperty("signkeypass", enc_signkeypass);
					}
					// Marking the file as encrypted makes the next load take the decrypt branch
					// instead of encrypting again.
					prop.setProperty("certEncryption","true");
					// The whole property set is written back over the file; the input stream was
					// already closed above.
					OutputStream outputFile = new FileOutputStream(path);
					try {
						prop.store(outputFile,"update datasourceConfig");
					} finally {
						outputFile.close();
					}
				}
			}else{ 
				if(signcertpath == null){
					log.info("obmConfig filed ..");
					throw new Exception("NullPoint");
				}
			}

			serverConfig.setSignfilepwd(signfilepwd);
			serverConfig.setSignkeypass(signkeypass);
			// certEncryption is the value read from the file, so after a first-time encryption it
			// still holds the old value, not "true".
			serverConfig.setCertEncryption(certEncryption);
			serverConfig.setCertEncryptionEnabled(certEncryptionEnabled);
			
			log.info("obmConfig finish ..");
			return ;
		}
		log.info("obmConfig filed ..");
		throw new Exception("NullPoint");
	}
	
	/**
	 * 系统管理（CVM模块的初始化）
	 * @param path
	 */
	private void cvmConfig(String path) {
		log.info(">>cvmConfig()");

		log.info("cvmconfig:"+path);
		try {
			if (new File(path).exists()) {
				log.info("cvm.xml exists,CVM initlizing ..");
				CVM.config(path);
			}
		} catch (Exception e) {
			log.warn("CVM initlizing catch an exception:");
			log.error(e.getMessage(),e);
			e.printStackTrace();
		}
		log.info("cvmConfig finish ..");
	}
	
	/**
	 *  数据库信息配置（需要加解密处理）
	 * @param path
	 * @throws Exception
	 */
	private void dbConfig(String path) throws Exception {
		log.info(">>dbConfig()");
		if (new File(path).exists()) {
			ConfigParserUtil prop = new ConfigParserUtil();
			InputStream in = new FileInputStream(path);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			
			String dbmodel = prop.getProperty("dbmodel");
			
			String ica_driverclass = prop.getProperty("ica_driverclass");
			String ica_dburl = prop.getProperty("ica_dburl");
			String ica_user = prop.getProperty("ica_user");
			String ica_password = prop.getProperty("ica_password");
			
			String top_driverclass = prop.getProperty("top_driverclass");
			String top_dburl = prop.getProperty("top_dburl");
			String top_user = prop.getProperty("top_user");
			String top_password = prop.getProperty("top_password");
			String dbEncryption = prop.getProperty("dbEncryption");
			String dbEncryptionEnabled = prop.getProperty("dbEncryptionEnabled");
			
			//赋值后所有参数全部是明文形式的
			serverConfig.setDbmodel(dbmodel);
			
			serverConfig.setIca_driverclass(ica_driverclass);
			serverConfig.setIca_dburl(ica_dburl);
			serverConfig.setIca_user(ica_user);
			
			serverConfig.setTop_dburl(top_dburl);
			serverConfig.setTop_driverclass(top_driverclass);
			serverConfig.setTop_user(top_user);
			
			// Example: dbEncryptionEnabled=true with no dbEncryption entry encrypts both passwords
			// into the file and sets dbEncryption and certEncryption to true there, while
			// serverConfig keeps the plaintext.
			if(dbEncryptionEnabled != null && dbEncryptionEnabled.equalsIgnoreCase("true")){
				if(dbEncryption != null && dbEncryption.equalsIgnoreCase("true")){
					//已经加密过了，则不进行加密了
					if(ica_password != null){
						ica_password = DESUtil.decrymessage(ica_password);
					}
					if(top_password != null){
						top_password = DESUtil.decrymessage(top_password);
					}
				}else{
					//第一次需要加密时
					if(ica_password != null)
					{
						String enc_ica_password = DESUtil.encrymessage(ica_password);
						prop.setProperty("ica_password", enc_ica_password);
					}
					if(top_password != null)
					{
						String enc_top_password = DESUtil.encrymessage((top_password));
						prop.setProperty("top_password", enc_top_password);
					}
					prop.setProperty("certEncryption","true");
					prop.setProperty("dbEncryption","true");
					OutputStream outputFile = new FileOutputStream(path);
					try {
						prop.store(outputFile,"update datasourceConfig");
					} finally {
						outputFile.close();
					}
				}
			}
			serverConfig.setIca_password(ica_password);
			serverConfig.setTop_password(top_password);
			// As with certEncryption in obmConfig, these are the values read from the file, not
			// the ones just written.
			serverConfig.setDbencryptionEnabled(dbEncryptionEnabled);
			serverConfig.setDbencryption(dbEncryption);
		} 
		
		log.info("dbConfig finish ..");
	}
	
	/**
	 * SVS服务的配置信息读取
	 * @param path
	 * @throws Exception
	 */
	private void svsConfig(String path) throws Exception {
		log.info(">>svsConfig()");
		if(new File(path).exists()) {
			ConfigParserUtil prop = new ConfigParserUtil();
			InputStream in = new FileInputStream(path);
			// The stream is closed as soon as load returns or throws.
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			
			String svs_used = prop.getProperty("USED");
			String svs_host = prop.getProperty("HOST");
			String svs_port = prop.getProperty("PORT");
			
			serverConfig.setSvs_used(svs_used);
			serverConfig.setSvs_port(svs_port);
			serverConfig.setSvs_host(svs_host);
		}
		log.info("svsConfig" + " finish ..");
	}
}
