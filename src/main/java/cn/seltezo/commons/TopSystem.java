package cn.seltezo.commons;

/**
 * Facts about the running system.
 */
public class TopSystem {

	/**
	 * The operating system's name, as the JVM reports it (for example "Windows 10" or "Linux").
	 */
	public static final String OS_NAME = System.getProperty("os.name");
}
