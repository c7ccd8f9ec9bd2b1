/*
 * Implements the library's OutputEncryptor by reporting a fixed algorithm identifier and wrapping
 * its secret key for recipient-info generators.
 */
package com.obrenor.cms;

import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.operator.GenericKey;
import cn.tca.TopBasicCrypto.operator.OutputEncryptor;

import java.io.OutputStream;

import javax.crypto.SecretKey;

public class SM4OutputEncryptor implements OutputEncryptor{
	private SecretKey encKey;
	
	/**
	 * Built once per instance from a fixed dotted OID string and returned unchanged by
	 * getAlgorithmIdentifier.
	 */
	private AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier("1.2.156.10197.1.104");
	
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	/**
	 * Each call builds a fresh GenericKey around the current encKey value.
	 */
	public GenericKey getKey() {
		return new GenericKey(encKey);
	}

	public OutputStream getOutputStream(OutputStream out) {
		return null;
	}

}
