package com.obrenor.security.cert;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class X509Util {
	/**
	 * Keys are upper case so lookups by any case match.
	 */
	private static final Map<String, String> algorithms = new HashMap<String, String>();
	static {
		algorithms.put("RSA", "1.2.840.113549.1.1.1");
		algorithms.put("EC", "1.2.840.10045.2.1");
		algorithms.put("SM2", "1.2.156.10197.1.301");
		algorithms.put("MD5WITHRSA", "1.2.840.113549.1.1.4");
		algorithms.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
		algorithms.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
		algorithms.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
		algorithms.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
		algorithms.put("SHA1WITHECDSA", "1.2.840.10045.4.1");
		algorithms.put("SHA256WITHECDSA", "1.2.840.10045.4.3.2");
		algorithms.put("SM3WITHSM2", "1.2.156.10197.1.501");
	}

	/**
	 * @param name a key algorithm ("RSA", "EC", "SM2") or a signature algorithm ("SHA1withRSA",
	 *            "SM3withSM2", ...), in any case
	 * @return the dotted OID of the algorithm
	 */
	public static String getAlgorithmOID(String name) throws NoSuchAlgorithmException {
		// name must not be null; an unknown name throws rather than returning null.
		String oid = algorithms.get(name.toUpperCase());
		if (oid == null) {
			throw new NoSuchAlgorithmException("No OID known for algorithm " + name);
		}
		return oid;
	}
}
