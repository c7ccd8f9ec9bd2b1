/*
 * Checks a license file against the running installation. check reads the file, strips all
 * whitespace and splits it on '&'. Part 0 and the Base64-decoded, reversed part 1 go to
 * SVM.verifySignature, and the returned certificate's issuer DN must hash to a stored SHA-1
 * digest. A third part of "false" clears the static envCheck flag and passes at once. Otherwise
 * the reversed part 1 is decoded again into a MAC list and an install path, which are compared
 * with the EAS_HOME system property and with the UID in the supplied certificate's subject.
 */
package com.obrenor.base.service;

import com.obrenor.base.util.NetworkInfo;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.svm.SVM;
import com.obrenor.util.DataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public final class CodeEnvCheck {
	
	private static final Logger log = Logger.getLogger(CodeEnvCheck.class);
	
	/**
	 * Starts true and is cleared by check only when the license's third part is "false";
	 * setEnvCheck can also change it.
	 */
	private static boolean envCheck = true;
		
	/**
	 * Base64 form of a SHA-1 digest; checkIssuer compares it with the digest of the signer
	 * certificate's issuer DN.
	 */
	private final static String issueAccont = "IMOc5JE/ysUiS093VR3LgqR+BME=";
	
	public static boolean isEnvCheck() {
		log.info(">>isEnvCheck()");
		log.info("isEnvCheck return ["+envCheck+"]");
		return envCheck;
	}
	
	public static void setEnvCheck(boolean envCheck) {
		CodeEnvCheck.envCheck = envCheck;
	}
	
	/**
	 * Part 1 is stored reversed; reversing it again gives Base64 text, for example "=Adb" becomes
	 * "bdA=".
	 */
	private static String getLCR(String license) {
		StringBuilder sb = new StringBuilder(license);
	    return sb.reverse().toString();
	}
	
	/**
	 * 验证运行环境
	 * @param path
	 * @param cert
	 * @return true-envcheck pass;false-envcheck failed
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static boolean check(String path, X509Certificate cert)
			throws IOException,NoSuchAlgorithmException {
		log.info(">>check()");

		log.info("Begin Check CodeEnv>>");
		
		// A null certificate is only logged and does not stop the check; a license whose third
		// part is "false" still passes without it.
		if(cert == null){
			log.error("check license failed !!! 获取网银通讯证书失败，请检查配置");
		}
		
		// path --- license文件路径
		InputStream in = new FileInputStream(path);
		// The whole file is read into one buffer sized by available() and decoded with the
		// platform charset.
		byte b[] = new byte[in.available()];
		in.read(b);
		in.close();
		String codelicense = new String(b);
		codelicense = replaceBlank(codelicense);
		String[] parts = codelicense.split("&");

		boolean flag = checkIssuer(parts);
		if(flag){
			// Only a third part equal to "false", in any case, cancels the check; parts after the
			// third are ignored.
			if (parts != null && parts.length > 2 && parts[2].equalsIgnoreCase("false")) {
				log.info("Check CodeEnv License be cancle!");
				envCheck = false;
				return true;
			}
			// 电脑mac地址list
			List<String> list = NetworkInfo.getMacAddress();

			// 获取ebhome路径
			String ebpath = getEBHomePath();

			log.info("开启license验证!");

			log.info("${eb_server}:["+ebpath+"]");
			
			// The install path and the MAC list come from the same decoded payload, which splits
			// on '&' into MACs joined by '@' and then the path. For example, "m1@m2&D:/EAS" gives
			// [m1, m2] and "D:/EAS".
			String ebhome = genEBHomeFromCodeLicense(getLCR(parts[1]));
			List<String> maclist = genMacListFromCodeLicense(getLCR(parts[1]));
			// 检查ebhome、mac地址和证书
			boolean ret1 = checkEBHome(ebpath, ebhome);
			boolean ret2 = checMac(list, maclist);
			boolean ret3 = checkCert(maclist, cert);

			// All three results must be true for the license to pass.
			if (ret1 && ret2 && ret3) {
				log.info("check license success.license验证通过");
				return true;
			}
		}
		else{
			log.error("license 来源不合法");
		}
		
		log.error("check license failed !!! license与当前银企服务不匹配，请申请合法license");
		return false;
	}
	
	
	private static boolean checkIssuer(String[] parts) {
		log.info(">>checkIssuer([]str)");
		log.debug(Arrays.toString(parts));
		try {
			// Exceptions from signature verification, a null met along the way or an unavailable
			// digest algorithm are logged and yield false. Decoding here uses Bouncy Castle's
			// Base64, while the digest is encoded with the project's Base64.
			X509Certificate x509cert = SVM.verifySignature(Base64.decode(getLCR(parts[1])), parts[0]);
			String issuerDN = x509cert.getIssuerDN().getName();
			
			// The SHA-1 hash covers the issuer DN string's default-charset bytes, so the stored
			// constant matches only that exact DN text.
			MessageDigest md = MessageDigest.getInstance("SHA1");		
			md.update(issuerDN.getBytes());
			issuerDN = com.obrenor.util.Base64.encode(md.digest());
			
			if (issuerDN.equals(issueAccont)) {
				log.info(">>checkIssuer(..) return true");
				return true;
			}
		} catch (SignatureVerifyException e) {
			log.error(e.getMessage(), e);
		} catch (CryptoException e) {
			log.error(e.getMessage(), e);
		} catch (NullPointerException e) {
			log.error("check license failed !!! license与当前银企服务不匹配，请申请合法license");
			log.error(e.getMessage(), e);
		}catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		}
		log.warn(">>checkIssuer(..) return false");
		return false;
	}

	
	/**
	 * get ebhome location
	 * @return ebhome
	 */
	private static String getEBHomePath() {
		log.info(">>getEBHomePath()");
		try {
			// getProperty returns null when EAS_HOME is unset; endsWith then throws, and the catch
			// turns any failure into a RuntimeException. A trailing separator is dropped, so
			// "D:\EAS\" becomes "D:\EAS".
			String ebpath = System.getProperty("EAS_HOME");
			/*	EAS_HOME = *:\EAS
			 * 	需要截取掉路径末尾的 \
			 *  */
			if (ebpath.endsWith("\\") || ebpath.endsWith("/"))
				ebpath = ebpath.substring(0,ebpath.length() - 1);
			return ebpath;
		} catch (Exception e) {
			log.info("获取ebhome目录错误");
		}
		throw new RuntimeException("获取ebhome目录错误");
	}
	
	/**
	 * 从解密后的code license中拆分出mac地址列表
	 * @param codelicense
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	private static List<String> genMacListFromCodeLicense(String codelicense) throws UnsupportedEncodingException
	{
		// Part 0 of the decoded payload holds the MAC addresses joined by '@'.
		String lsrStr = new String(Base64.decode(codelicense),"UTF-8");
		List<String> macList = new ArrayList<String>();
		String[] parts = lsrStr.split("&");
		String[] macParts = parts[0].split("@");
		for (String mac : macParts) {
			macList.add(mac);
		}
		return macList;
	}
	
	private static String genEBHomeFromCodeLicense(String codelicense) throws UnsupportedEncodingException
	{
		String lsrStr = new String(Base64.decode(codelicense),"UTF-8");
		String[] parts = lsrStr.split("&");
		// Part 1 of the decoded payload is the licensed install path.
		return parts[1];
	}
	
	/**
	 * 去除所有空白字符
	 * @param text
	 * @return
	 */
	private static String replaceBlank(String text)
	{
		String dest = "";
		if(text != null) {     
	            // The first branch, \s*, already matches spaces, tabs and line breaks, so every
	            // whitespace run is removed; null input gives an empty string.
	            Pattern p = Pattern.compile("\\s*|\t|\r|\n");     
	             Matcher m = p.matcher(text);     
	             dest = m.replaceAll("");     
	         }     
	       return dest;
	}

	/**
	 * 检查ebhome路径
	 * @param ebpath
	 * @param ebhome
	 * @return
	 */
	private static boolean checkEBHome(String ebpath, String ebhome) {
		log.info(">>checkEBHome()");
		log.debug("local easserver path["+ebpath+"]");
		// 将分隔符改成系统环境的分隔符
		if (ebhome.contains("/")) {
			ebhome = ebhome.replace('/', File.separatorChar);
		}
		if (ebhome.contains("\\")) {
			ebhome = ebhome.replace('\\', File.separatorChar);
		}
		if (ebpath.contains("/")) {
			ebpath = ebpath.replace('/', File.separatorChar);
		}
		if (ebpath.contains("\\")) {
			ebpath = ebpath.replace('\\', File.separatorChar);
		}

		log.debug("license easserver path["+ebhome+"]");

		if (ebpath != null && ebpath.equals(ebhome)) {
			log.info("checkEBHome  success.");
			return true;
		}
		log.info("checkEBHome  failed!!!");
		return false;
	}
	
	/**
	 * 检查mac地址（当前不做验证，始终通过）
	 * @param list
	 * @param maclist
	 * @return
	 */
	private static boolean checMac(List<String> list, List<String> maclist) {
		log.info(">>checMac()");
		log.info(">>示例客户定制-不验证mac");
		return true;
	}
	
	
	/**
	 * 检查证书中的uid是否与mac列表摘要一致
	 * @param macs
	 * @param cert
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException 
	 */
	private static boolean checkCert(List<String> macs,X509Certificate cert)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		log.info(">>checkCert(serverCert)");

		String subject = cert.getSubjectDN().getName();
		log.info("signer subject:["+subject+"]");
		Pattern pattern = Pattern.compile("(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},{0,1})");
		Matcher matcher = pattern.matcher(subject);

		String certUid = "";
		// The search starts at index 1 of the subject. The extracted UID must equal the hex MD5 of
		// the MAC list's toString form, for example "[m1, m2]" with brackets and comma-space, so
		// the order and exact spelling of the licensed MACs both matter.
		if (matcher.find(1)) {
			certUid = matcher.group(0);
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(macs.toString().getBytes());
			byte[] digest = md.digest();
			String UID = DataUtil.transformByteArrayToHexString(digest);
			
			if(UID.equals(certUid))
			{
				log.info(" checkCert(..) return true !");
				return true;
			}
			log.error("serverCert miss macth!checkCert(..) return false !");
			return false;
		}
		log.error("cerverCert without uid!checkCert(..) return false !");
		return false;
	}
}
