package com.obrenor.cert;

/**
 * Attributes of a certificate's subject or issuer name, as {@link Names}.
 */
public class CertNames extends Names {
	/**
	 * Adds nothing to Names; it is a separate type for certificate names.
	 */
	private static final long serialVersionUID = 1L;
}
