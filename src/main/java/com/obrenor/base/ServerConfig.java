/*
 * Holds the server settings as plain strings: service endpoint, signing certificate, two database
 * connections, license and encryption flags. The constructor is protected and every setter is
 * package-private, so only code in com.obrenor.base, such as ServerConfParser, can create or
 * change an instance, while any caller can read it. Password fields hold plaintext once the parser
 * has decrypted them.
 */
package com.obrenor.base;

/** 服务器端配置信息 */
public class ServerConfig {

	/**
	 * Raw strings from the USED, HOST and PORT keys; the port is not parsed into a number.
	 */
	private String svs_host;
	private String svs_port;
	private String svs_used;
	
	private String signcertpath;
	private String encodecertpath;
	/**
	 * Holds plaintext, since ServerConfParser decrypts the value before setting it whenever the
	 * file marks it as encrypted.
	 */
	private String signfilepwd;
	private String signcerttype;
	private String signkeyalias;
	private String signkeypass;
	
	/**
	 * Copied verbatim from the dbmodel key; its values are not checked here.
	 */
	private String dbmodel;		
    private String dsname;
    private String dbtype;

	private String ica_driverclass;
	private String ica_dburl;
	private String ica_user;
	/**
	 * Holds plaintext for the same reason as signfilepwd; the top_password field follows the same
	 * rule.
	 */
	private String ica_password;

	private String top_driverclass;
	private String top_dburl;
	private String top_user;
	private String top_password;
	
	private String codeLincense;
	
	//数据加密标志位
	private String dbencryption;
	/**
	 * Kept as strings; ServerConfParser treats only a case-insensitive "true" as on.
	 */
	private String dbencryptionEnabled;
	
	//证书加密标志位
	private String certEncryption;
	/**
	 * Same convention as dbencryptionEnabled: only a case-insensitive "true" switches encryption
	 * of the certificate passwords on.
	 */
	private String certEncryptionEnabled;
	/**
	 * 受保护的构造函数
	 */
	protected ServerConfig() {
	}

	public String getSvs_host() {
		return svs_host;
	}

	void setSvs_host(String svsHost) {
		svs_host = svsHost;
	}

	public String getSvs_port() {
		return svs_port;
	}

	void setSvs_port(String svsPort) {
		svs_port = svsPort;
	}

	public String getSvs_used() {
		return svs_used;
	}

	void setSvs_used(String svsUsed) {
		svs_used = svsUsed;
	}

	public String getSigncertpath() {
		return signcertpath;
	}

	void setSigncertpath(String signcertpath) {
		this.signcertpath = signcertpath;
	}

	public String getEncodecertpath() {
		return encodecertpath;
	}

	void setEncodecertpath(String encodecertpath) {
		this.encodecertpath = encodecertpath;
	}

	public String getSignfilepwd() {
		return signfilepwd;
	}

	void setSignfilepwd(String signfilepwd) {
		this.signfilepwd = signfilepwd;
	}

	public String getSigncerttype() {
		return signcerttype;
	}

	void setSigncerttype(String signcerttype) {
		this.signcerttype = signcerttype;
	}

	public String getSignkeyalias() {
		return signkeyalias;
	}

	void setSignkeyalias(String signkeyalias) {
		this.signkeyalias = signkeyalias;
	}

	public String getSignkeypass() {
		return signkeypass;
	}

	void setSignkeypass(String signkeypass) {
		this.signkeypass = signkeypass;
	}

	public String getDbmodel() {
		return dbmodel;
	}

	void setDbmodel(String dbmodel) {
		this.dbmodel = dbmodel;
	}

	public String getDsname() {
		return dsname;
	}

	void setDsname(String dsname) {
		this.dsname = dsname;
	}

	public String getDbtype() {
		return dbtype;
	}

	void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public String getIca_driverclass() {
		return ica_driverclass;
	}

	void setIca_driverclass(String icaDriverclass) {
		ica_driverclass = icaDriverclass;
	}

	public String getIca_dburl() {
		return ica_dburl;
	}

	void setIca_dburl(String icaDburl) {
		ica_dburl = icaDburl;
	}

	public String getIca_user() {
		return ica_user;
	}

	void setIca_user(String icaUser) {
		ica_user = icaUser;
	}

	public String getIca_password() {
		return ica_password;
	}

	void setIca_password(String icaPassword) {
		ica_password = icaPassword;
	}

	public String getTop_driverclass() {
		return top_driverclass;
	}

	void setTop_driverclass(String topDriverclass) {
		top_driverclass = topDriverclass;
	}

	public String getTop_dburl() {
		return top_dburl;
	}

	void setTop_dburl(String topDburl) {
		top_dburl = topDburl;
	}

	public String getTop_user() {
		return top_user;
	}

	void setTop_user(String topUser) {
		top_user = topUser;
	}

	public String getTop_password() {
		return top_password;
	}

	void setTop_password(String topPassword) {
		top_password = topPassword;
	}

	public String getCodeLincense() {
		return codeLincense;
	}

	void setCodeLincense(String codeLincense) {
		this.codeLincense = codeLincense;
	}

	//数据是否已加密
	public String getDbencryption() {
		return dbencryption;
	}

	void setDbencryption(String dbencryption) {
		this.dbencryption = dbencryption;
	}
	//数据加密开关
	public String getDbencryptionEnabled() {
		return dbencryptionEnabled;
	}

	void setDbencryptionEnabled(String dbencryptionEnabled) {
		this.dbencryptionEnabled = dbencryptionEnabled;
	}

	//证书密码是否已加密
	public String getCertEncryption() {
		// Returns the value read before any first-time encryption, so it may be absent even though
		// the file now says "true".
		return certEncryption;
	}

	void setCertEncryption(String certEncryption) {
		this.certEncryption = certEncryption;
	}

	//证书加密开关
	public String getCertEncryptionEnabled() {
		return certEncryptionEnabled;
	}

	void setCertEncryptionEnabled(String certEncryptionEnabled) {
		this.certEncryptionEnabled = certEncryptionEnabled;
	}
	
}
