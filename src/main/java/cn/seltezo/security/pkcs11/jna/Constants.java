/*
 * Shared line separator, two-space indent and UTF-8 charset used when rendering structures, plus
 * buffer size limits.
 */
package cn.seltezo.security.pkcs11.jna;

/**
 * 常量
 */
public class Constants {
	public static final String NEWLINE = System.getProperty("line.separator");
	public static final String INDENT = "  ";
	public static final String PKCS11_CHARSET = "UTF-8";
	public static final int MAX_STACK_BUFFER_LEN = 4096;
	public static final int MAX_HEAP_BUFFER_LEN = 65536;
}
