package cn.seltezo.security.pkcs11;

/**
 * JAR verifier stub; verification always succeeds.
 */
final class JarVerifier {

	private final static boolean debug = false;

	/**
	 * Returns true for any class, including null, so callers treat every class as verified.
	 */
	static boolean verify(Class c) {
		return true;
	}
}
