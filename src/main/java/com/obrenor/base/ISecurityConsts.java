/*
 * Defines the integer status codes returned by the security layer. The codes fall into groups: 201
 * to 221 cover signature, USB key, certificate and CRL results; 300 to 304 cover password,
 * user-match and initialization states; PASSWORD stands alone at 501. Only SIGNATURE_VALID reports
 * success; the other codes in the 2xx group report failures. USB_KEY_INIT_ERROR and
 * USB_KEY_END_ERROR share a description but have different values, 208 and 209. Every field is a
 * compile-time constant that the compiler copies into calling code, so changing a value requires
 * recompiling every class that uses it.
 */
package com.obrenor.base;

/**
 * 系统返回码
 * 
 * 
 */
public class ISecurityConsts {
	/*
	 * 系统返回码 200~299
	 */
	/** 签名有效 */
	public final static int SIGNATURE_VALID = 201;
	/** USBKEY 不存在 */
	public final static int USB_KEY_NONEXISTENT = 202;
	/** USBKEY 格式错误 */
	public final static int USB_KEY_FORMAT_ERROR = 203;
	/** 签名无效 */
	public final static int SIGNATURE_INVALID = 204;
	/** 签名格式错误 */
	public final static int SIGNATURE_FORMAT_ERROR = 205;
	/** 证书被吊销 */
	public final static int CERTIFICATE_REVOKED = 206;
	/** 证书不在有效期内 */
	public final static int CERTIFICATE_NOT_IN_VALID_PERIOD = 207;
	/** USBKEY 同步错误 */
	public final static int USB_KEY_INIT_ERROR = 208;
	/** USBKEY 同步错误 */
	public final static int USB_KEY_END_ERROR = 209;
	/** 证书解析错误 */
	public final static int CERTIFICATE_PARSE_ERROR = 210;
	/** 日志错误 */
	public final static int LOG_ERROR = 211;
	/** 证书不是由当前CA导出 */
	public final static int CERTIFICATE_NOT_ISSUED_BY_CA = 212;
	/** 读CA证书文件错误 */
	public final static int READ_CAFILE_ERROR = 213;
	/** 下载证书吊销列表错误 */
	public final static int DOWNLOAD_CRLFILE_ERROR = 214;
	/** 证书吊销文件不是由该CA所发布 */
	public final static int CRL_NOT_ISSUED_BY_CA = 215;
	/** 证书吊销列表不在有效期内 */
	public final static int CRL_NOT_IN_VALID_PERIOD = 216;
	/** 证书创建错误 */
	public final static int CREATE_CERTIFICATE_ERROR = 217;
	/** 证书初始化错误 */
	public final static int INIT_CERTIFICATE_ERROR = 218;
	/** X509证书创建错误 */
	public final static int CREATE_X509CERTIFICATE_ERROR = 219;
	/** 保存签名数据到USBKEY错误 */
	public final static int SAVE_SIGNATURE_ERROR = 220;
	/** 证书不存在 */
	public final static int CERTIFICATE_NOT_FOUND = 221;

	/** 需要用户口令 */
	public final static int USB_KEY_NEED_PASSWD = 300;
	/** 无效用户口令 */
	public final static int USB_KEY_PASSWD_INVALID = 301;
	/** USBKEY用户和登录用户不一致 */
	public final static int USB_KEY_USER_AND_LOGIN_USER_INCONSISTENCY = 302;
	/** 认证系统没有进行初始化 */
	public final static int AUTHENTICATOR_NOT_INITIALIZED = 303;
	/** 验证异常 */
	public final static int VERIFICATION_EXCEPTION = 304;

	/**
	 * Lies outside both numbered groups above; a new code should not reuse 501.
	 */
	public static final int PASSWORD = 501;
}
