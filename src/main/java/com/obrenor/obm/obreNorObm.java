/*
 * Wraps sign, verify, encrypt and decrypt calls for string messages, all driven by one shared
 * server configuration that is read once when the class loads. sign and decode open the keystore
 * named in that configuration, choosing JKS (path, password, alias, key password) or PKCS12 (path,
 * password) by its certificate type. encode encrypts for every certificate file found in the
 * configured encryption folder. verify checks the signature first and then the signer's
 * certificate. Outgoing Base64 text has '+' turned into '*', and incoming text has '*' turned back
 * into '+', so sign/verify and encode/decode pair up.
 */
package com.obrenor.obm;

import cn.seltezo.security.util.CertUtil;

import com.obrenor.base.ServerConfParser;
import com.obrenor.base.ServerConfig;
import com.obrenor.base.service.CVMService;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.svm.SVM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class obreNorObm {
	private static final Logger log = Logger.getLogger(obreNorObm.class); 
	/**
	 * Static, so every instance and every call shares the settings fetched here; configuration
	 * changes after class loading are not seen by these methods.
	 */
	private static ServerConfig config = ServerConfParser.getInstance().getServerConfig();
	
    /**
	 * 签名方法
	 * 
	 * @param plaintext
	 *            原始数据 or base64编码数据
	 * @return Base64编码数据 
	 * @throws Exception
	 */
	public String sign(String plaintext) throws Exception{
		log.info(">>sign()"); 
		log.info("plaintext["+plaintext+"]"); 
		
		byte[] pkcs7 = null;
		// Null and empty input fail fast with an unchecked exception, unlike crypto failures
		// further down, which end in a null return.
		if(plaintext == null || plaintext.equals("")){
			log.error("传入原文为空 plaintext is null"); 
			throw new RuntimeException("传入原文为空");  
		}
		
		String signcertpath = config.getSigncertpath();
		String signfilepwd = config.getSignfilepwd();
		String signkeyalias = config.getSignkeyalias();
		String signkeypass = config.getSignkeypass();
		
		// The path and file password are required for both keystore types, but alias and key
		// password are checked only inside the JKS branch.
		if(signcertpath == null || signcertpath.equals("")){
			log.error("传入证书路径为空 signcertpath is null"); 
			throw new RuntimeException("传入证书路径为空 signcertpath is null");  
		}
		if(signfilepwd == null || signfilepwd.equals("")){
			log.error("传入证书保护密码为空 signfilepwd is null"); 
			throw new RuntimeException("传入证书保护为空 signfilepwd is null");  
		}
		
		//判断不同类型证书导入方法
		if(config.getSigncerttype().equalsIgnoreCase("jks")){
			if(signkeyalias == null || signkeyalias.equals("")){
				log.error("传入证书别名为空 signkeyalias is null"); 
				throw new RuntimeException("传入证书别名为空 signkeyalias is null");  
			}
			if(signkeypass == null || signkeypass.equals("")){
				log.error("传入证书私钥保护密码为空 signkeypass is null"); 
				throw new RuntimeException("传入证书私钥保护密码为空 signkeypass is null");  
			}
			
			//返回base64编码
	        Sender sender;
	        try {
	        	sender = new SenderBcImpl();
	        	// 初始化签名证书私钥
	        	sender.initCertWithKey(config.getSigncertpath(), config.getSignfilepwd().toCharArray(), 
	            				config.getSignkeyalias(), config.getSignkeypass().toCharArray());
	            
	            // Plaintext is encoded as UTF-8, so verify must hash the same UTF-8 bytes for the
	            // signature to match.
	            pkcs7 = sender.signMessage(plaintext.getBytes("UTF-8"));
	        } catch (NotSupportException e) {
	        	log.error(e.getMessage(), e);
	        } catch (CryptoException e) {
	        	log.error(e.getMessage(), e);
	        } catch (UnsupportedEncodingException e) {
	        	log.error(e.getMessage(), e);
	        }
			
		}else{
			if(config.getSigncerttype().equalsIgnoreCase("PKCS12")){
				
				//返回base64编码
		        Sender sender;
		        try {
		        	sender = new SenderBcImpl();
		            // 初始化签名证书私钥
		        	sender.initCertWithKey(config.getSigncertpath(), config.getSignfilepwd().toCharArray());
		        	
		            pkcs7 = sender.signMessage(plaintext.getBytes("UTF-8"));
		        } catch (NotSupportException e) {
		        	log.error(e.getMessage(), e);
		        } catch (CryptoException e) {
		        	log.error(e.getMessage(), e);
		        } catch (UnsupportedEncodingException e) {
		        	log.error(e.getMessage(), e);
		        }
			}else{
				throw new RuntimeException("不支持的证书格式");  
			}
		}
		
		if(pkcs7 != null){
			String pkcs7Base64 = new String(Base64.encode(pkcs7));	
			log.info("convert '+' to '*' for Obm"); 
			log.info("开始转换前=["+pkcs7Base64+"]"); 
			// Only '+' is remapped; '/' and '=' stay, so "ab+c/d=" is returned as "ab*c/d=".
			while(pkcs7Base64.indexOf("+") > -1){
				pkcs7Base64 = pkcs7Base64.replace('+', '*');
			}
			log.info("转换后=["+pkcs7Base64+"]"); 
			
			return pkcs7Base64;
		}else{
			log.error("签名失败,return null!"); 
			return null;
		}
		
	}
	
	
	/**
	 * 验签方法
	 * 
	 * @param plaintext
	 *            原文
	 * @param signatureBase64
	 *            Base64编码的数据
	 * @return true or false
	 * @throws Exception
	 */
	public boolean verify(String plaintext, String signatureBase64) throws Exception{
		log.info(">>verify()"); 
		log.info("plaintext["+plaintext+"]"); 
		log.info("signatureBase64["+signatureBase64+"]"); 
		
		try {
			log.info("convert '*' to '+' for Obm"); 
			// Reverses the '+' to '*' mapping done by sign and encode; a null signature string
			// fails here before the try's handled exceptions apply.
			while(signatureBase64.indexOf("*") > -1){
				signatureBase64 = signatureBase64.replace('*', '+');
			}
			log.info("转换后=["+signatureBase64+"]"); 
		      
			 // 验证签名
	        X509Certificate cert = SVM.verifySignature(plaintext.getBytes("UTF-8"), signatureBase64);
		      
		      //以下执行验证证书操作
	        int ret = CVMService.doCVM(cert);
		    log.info("CVM verify Cert ret =["+ret+"]");
		   //ret=0 验证通过；		
			if(ret == 0){
				log.info("验证通过， verify success");
				return true;
			}
	        
	      } catch (SignatureVerifyException e) {
	    	  log.error(e.getMessage(), e);
	      } catch (CryptoException e) {
	    	  log.error(e.getMessage(), e);
	      } catch (UnsupportedEncodingException e) {
	    	  log.error(e.getMessage(), e);
	      }
	      
	      log.info("verify return false"); 
	      return false;
	}
	
	/**
	 * 解密方法
	 * 
	 * @param encryMsgBase64
	 *            Base64编码数据
	 * @return 原始数据
	 * @throws Exception
	 */
	public String decode(String encryMsgBase64) throws Exception{
		log.info(">>decode()"); 
		log.info("encryMsg["+encryMsgBase64+"]"); 
		
		byte[] oribyte = null;
		
	    log.info("convert '*' to '+' for Obm"); 
		// Restores '+' before Base64 decoding; text that was never '*'-encoded passes through
		// unchanged.
		while(encryMsgBase64.indexOf("*") > -1){
			encryMsgBase64 = encryMsgBase64.replace('*', '+');
		}
	      
        //判断不同类型证书导入方法
		if(config.getSigncerttype().equalsIgnoreCase("jks")){
			try {
				Recipient rp = new RecipientBcImpl();
				rp.initCertWithKey(config.getSigncertpath(), config.getSignfilepwd().toCharArray(), 
						config.getSignkeyalias(), config.getSignkeypass().toCharArray());

				oribyte = rp.decryptMessage(Base64.decode(encryMsgBase64));
				// Returning from inside the try means reaching the log line below signals that an
				// exception was caught and logged.
				return new String(oribyte, "UTF-8");
			} catch (NotSupportException e) {
				log.error(e.getMessage(), e);
			} catch (CryptoException e) {
				log.error(e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
			}
		}else if (config.getSigncerttype().equalsIgnoreCase("PKCS12")) {
				try {
					Recipient rp = new RecipientBcImpl();
					rp.initCertWithKey(config.getSigncertpath(), config.getSignfilepwd().toCharArray());
					oribyte = rp.decryptMessage(Base64.decode(encryMsgBase64));
					return new String(oribyte, "UTF-8");
				} catch (NotSupportException e) {
					log.error(e.getMessage(), e);
				} catch (CryptoException e) {
					log.error(e.getMessage(), e);
				} catch (UnsupportedEncodingException e) {
					log.error(e.getMessage(), e);
				}
		}else {
			throw new RuntimeException("不支持的证书格式");  
		}
        
		log.error("EAS端 解密失败,return null!"); 
		return null;
	}
	
	/**
	 * 加密方法
	 * 
	 * @param plaintext
	 *            原始数据
	 * @return Base64编码数据
	 * @throws Exception
	 */
	public String encode(String plaintext) throws Exception{
		log.info(">>encode()"); 
		log.info("plaintext["+plaintext+"]"); 
		
		byte[] encry;
	      try {
		      Sender sender = new SenderBcImpl();
		      // Every certificate file found becomes a recipient; a missing folder gives an empty
		      // list, so no recipients are added before encryptMessage is called.
		      List<X509Certificate> certs = getEncryCertificateList(config.getEncodecertpath());
		      for(X509Certificate cert:certs){
		    	  log.info("return EncryCertificate cert's DN["+cert.getSubjectDN().getName()+"]"); 
		    	  sender.addRecipientCert(cert);
		      }
		      
		      encry = sender.encryptMessage(plaintext.getBytes("UTF-8"));
		      // A null result skips the return and falls through to the failure log, so the caller
		      // gets null just as for the caught exceptions.
		      if (encry != null) {
		    	  String encrydata = new String(Base64.encode(encry));
		    	  
		    	  log.info("convert '+' to '*' for Obm"); 
		    	  log.info("开始转换前=["+encrydata+"]"); 
		    	  // Same '+' to '*' substitution as sign, which decode later reverses.
		    	  while(encrydata.indexOf("+") > -1){
		    		  encrydata = encrydata.replace('+', '*');
		    	  }
		    	  log.info("转换后=["+encrydata+"]"); 
		    	  return encrydata;
		      }
	      } catch (FileNotFoundException e) {
	    	  log.error(e.getMessage(), e);
	      } catch (CertificateException e) {
	    	  log.error(e.getMessage(), e);
	      } catch (UnsupportedEncodingException e) {
	    	  log.error(e.getMessage(), e);
	      } catch (NotSupportException e) {
	    	  log.error(e.getMessage(), e);
	      } catch (CryptoException e) {
	    	  log.error(e.getMessage(), e);
	      }
	      log.error("EAS端 加密失败,return null!"); 
	      return null;
	}

	/**
	 * 读取目录下的 .cer / .crt 加密证书
	 * 
	 * @param dir
	 *            证书目录
	 * @return 证书列表，目录不存在时为空列表
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 */
	private List<X509Certificate>  getEncryCertificateList(String dir) throws FileNotFoundException, CertificateException {
		log.info(">>getEncryCertificateList("+dir+")"); 
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		
		File cerFilePath = new File(dir);//CA证书路径
      	   
		// A missing directory yields an empty list rather than an error.
		if(!cerFilePath.exists()){
			return certList;		
		}
	      
      	// The listFiles order is not guaranteed by File, so the order of recipients can differ
      	// between runs.
      	for(File file:cerFilePath.listFiles()){
      		// Suffix matching is case-sensitive: "a.cer" and "b.crt" are read, while "c.CER" and
      		// subfolders are skipped.
      		if (file.isFile()&&(file.getName().endsWith(".cer") || file.getName().endsWith(".crt"))) {
      			InputStream in = null;
      			try {
      				in = new FileInputStream(file);
      				X509Certificate cert = (X509Certificate)CertUtil.convertCertificate(in);
      				log.info("EncryCert's Subjetc DN:"+cert.getSubjectDN().getName()); 
      				log.info(">>>add the EncryCert into the certList"); 
      				certList.add(cert);
      			} catch (FileNotFoundException e) {
      				log.error(e.getMessage());
      			} catch (CertificateException e) {
      				log.error(e.getMessage());
      			}finally {
      				// The stream is closed whether parsing succeeded or not; a failure while
      				// closing is ignored so it cannot abort the scan.
      				if (in != null){
      					try {
      						in.close();
      					} catch (IOException e) {
      					}
      				}
      			}
      		}
      	}
	    return certList;
	}	
	
	
	
}
