/*
 * Loads the client PKCS#11 settings from p11config.xml once and caches the resulting ClientConfig
 * in a process-wide singleton. getInstance registers the BC and TopSM providers before publishing
 * the instance. Either getClientConfig overload resolves a file and calls parse, which runs a SAX
 * parser with this object as its handler. The callbacks share two pieces of state: sb, which
 * collects element text, and clientConf, which is built during the parse. Both overloads are
 * synchronized on the instance, so only one parse runs at a time. Once clientConf is non-null, no
 * overload parses again.
 */
package com.obrenor.base;

import cn.seltezo.security.sm.TopSMProvider;

import com.obrenor.util.SystemConstant;

import java.io.File;
import java.security.Security;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * xml格式提供方配置解析器. <br>
 * 不同的部署环境需要配置不同的配置文件。<br>
 * 
 * demo:<Provider key="SC4.0CSP" value="sctf40csp" /><br>
 * 
 */
public class ClientConfParser extends DefaultHandler {
	private static final Logger log = Logger.getLogger(ClientConfParser.class);
	
	/**
	 * 单例实例
	 */
	private static volatile ClientConfParser instance = null;
	
	/**
	 * Stays null until a parse reaches an ITRUSAPI start tag; after that every getClientConfig
	 * call returns this same object.
	 */
	private ClientConfig clientConf = null;
	/**
	 * <Provider key="ITCTCSP" value="tucsroot" name="ITRUSTMTK1.0"/> <br>
	 * 内容
	 */
	private StringBuilder sb = new StringBuilder();
	
	private ClientConfParser(){
		
	}
	
	/**
	 * 懒汉模式
	 * @return ClientConfParser
	 */
	public static ClientConfParser getInstance(){
		// Double-checked locking on a volatile field; the instance is published only after the
		// provider registration below has run.
		if(instance == null) {
			// Registering the providers inside the lock makes it happen at most once; each name is
			// checked first so a provider already installed elsewhere is not added twice.
			synchronized (ClientConfParser.class) {
				if(instance == null) {
					if(Security.getProvider("BC") == null){
						Security.addProvider(new BouncyCastleProvider());
					}
					
					if(Security.getProvider("TopSM") == null){
						Security.addProvider(new TopSMProvider());
					}
					// The instance is assigned last, so other threads see it only after both
					// providers are registered.
					instance = new ClientConfParser();
				}
			}
		}
		return instance;
	}
	
	public synchronized ClientConfig getClientConfig(){
		if(clientConf == null){
			
			if(CAConstant.P11_CFG == null) {
				throw new RuntimeException("未找到配置文件<p11Config.xml>");
			}
			System.out.println(CAConstant.P11_CFG);
			log.info("P11_CFG[" + CAConstant.P11_CFG + "]");
			File cfgFile = new File(CAConstant.P11_CFG);
			parse(cfgFile);
		}
		log.info("get clientConfig end");
		return clientConf;
	}
	
	/**
	 * For config "/data" the path is "/data", "itrusclientcfg" and "p11config.xml" joined with
	 * FILE_SPARATOR. A null argument falls back to the default path. A cached result is returned
	 * whatever argument is passed.
	 */
	public synchronized ClientConfig getClientConfig(String config){
		
		if(config == null){
			return getClientConfig();
		}
		
		if(clientConf == null){
			String p11config = config.concat(SystemConstant.FILE_SPARATOR).concat("itrusclientcfg").
					concat(SystemConstant.FILE_SPARATOR).concat("p11config.xml");
			File cfgFile = new File(p11config);
			parse(cfgFile);
		}
		log.info("get clientConfig end");
		return clientConf;
	}
	
	
	/**
	 * Every failure, whether the file is missing, the parser cannot be set up, the XML is
	 * malformed or an attribute is absent, reaches the caller as a RuntimeException carrying the
	 * original message.
	 */
	private void parse(File cfgFile){
		
		try{
			log.info("p11CfgFath:[" + cfgFile.getAbsolutePath() + "]");
			// 配置解析工厂
			SAXParserFactory factory = SAXParserFactory.newInstance();
			
			// 配置文件
			if (!cfgFile.exists()) {
				throw new RuntimeException("初始化客户端p11配置文件失败，错误信息:\np11配置文件未找到");
			}
			// 解析配置
			SAXParser parser = factory.newSAXParser();
			// 解析
			parser.parse(cfgFile, this);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException("初始化客户端p11配置文件失败，错误信息:\n" + e.getMessage());
		}
	}
	
	/**
	 * SAX may deliver a single text node in several chunks, so the chunks are appended, not
	 * assigned.
	 */
	public void characters(char[] chars, int start, int length) throws SAXException {
		sb.append(chars, start, length);
	}
	
	public void endDocument() throws SAXException {
		sb.setLength(0);
	}
	
	/**
	 * Tag names are matched case-insensitively. startElement never clears sb, so text before a tag
	 * stays in it: "\n  <DefaultKeyPin>1234</DefaultKeyPin>" leaves "\n  1234", and trim reduces
	 * that to "1234".
	 */
	public void endElement(String uri, String localName, String name) throws SAXException {
		if ("DefaultKeyPin".equalsIgnoreCase(name)) {
			clientConf.setDefaultKeyPin(sb.toString().trim());
		} else if ("RememberPin".equalsIgnoreCase(name)) {
			clientConf.setRememberPin(sb.toString().trim());
		} else if("AccountId".equalsIgnoreCase(name)){
			clientConf.setAccountId(sb.toString().trim());
		}
		// Clearing sb at every end tag keeps one element's text from carrying into the next.
		sb.setLength(0);
	}
	
	public void startDocument() throws SAXException {
		sb.setLength(0);
	}
	
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// ITRUSAPI must open before any Provider or setting element, because those use clientConf.
		// A second ITRUSAPI replaces the object built so far.
		if ("ITRUSAPI".equalsIgnoreCase(name)) {
			clientConf = new ClientConfig();
		} else if ("Provider".equalsIgnoreCase(name)) {
			// A Provider without a key, value or name attribute makes trim throw; parse wraps that
			// exception.
			String key = attributes.getValue("key").trim();
			String value = attributes.getValue("value").trim();
			String alias = attributes.getValue("name").trim();
			// A repeated key overwrites the earlier entry in both maps.
			clientConf.addProvider(key, value);
			clientConf.addNames(key, alias);
		}
	}

	/**
	 * 测试用main方法
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints the resolved paths, then loads the default file. getNames is null if no Provider
		// element was read.
		System.out.println(CAConstant.CFG_CLIENT);
		System.out.println(CAConstant.LOG4J_CFG);

		ClientConfig config = ClientConfParser.getInstance().getClientConfig(null);
		System.out.println(config.getNames().toString());
	}
	
}
