/*
 * Package-private checked IOException that carries only a message, with no cause.
 */
package cn.seltezo.security.pkcs11;

import java.io.IOException;

class ConfigurationException extends IOException {
	private static final long serialVersionUID = 6824125884896292594L;

	ConfigurationException(String msg) {
		super(msg);
	}

}
