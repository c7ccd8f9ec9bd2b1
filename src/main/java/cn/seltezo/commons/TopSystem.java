package cn.seltezo.commons;

/**
 * System properties the PKCS#11 loader reads.
 */
public class TopSystem {

    /** Name of the running operating system ("os.name"). */
    public static final String OS_NAME = System.getProperty("os.name");
}
