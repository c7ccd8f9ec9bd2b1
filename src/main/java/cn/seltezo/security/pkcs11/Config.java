package cn.seltezo.security.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A device configuration file of TopPKCS11Provider (the file P11ConfigUtils names for a device),
 * in java.util.Properties form:
 * <pre>
 * name    = provider name suffix, the provider being "TopPKCS11-" + name (default: the file name)
 * library = path of the device's PKCS#11 library
 * slot    = slot ID (default: the first slot holding a token)
 * CKK_SM2, CKM_SM2, ... = vendor values replacing the ExtendSMConstants defaults (decimal or 0x hex)
 * </pre>
 */
final class Config {

	private final String name;
	private final String library;
	private final long slotID;
	private final ExtendSMConstants smConstants;

	Config(File file) throws IOException {
		Properties p = new Properties();
		// load(InputStream) reads the file as ISO-8859-1. The stream is closed even when parsing
		// fails.
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		// The default keeps the whole file name, extension included.
		name = p.getProperty("name", file.getName());
		library = p.getProperty("library");
		if (library == null) {
			throw new ConfigurationException("library must be set in " + file);
		}
		// -1 marks that no slot is set, and Token then takes the first slot with a token present.
		slotID = p.getProperty("slot") == null ? -1L : decode(p, "slot");
		Map<String, Long> constants = new HashMap<String, Long>();
		for (String key : p.stringPropertyNames()) {
			// Every key starting with CK must hold a number, or the whole file is rejected.
			if (key.startsWith("CK")) {
				constants.put(key, decode(p, key));
			}
		}
		smConstants = new ExtendSMConstants(constants);
	}

	private static long decode(Properties p, String key) throws ConfigurationException {
		try {
			// Long.decode takes decimal, 0x or # hex, and a leading 0 as octal, so "010" is 8. An
			// empty value also fails.
			return Long.decode(p.getProperty(key).trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException(key + " must be a number: " + p.getProperty(key));
		}
	}

	String getName() {
		return name;
	}

	String getLibrary() {
		return library;
	}

	long getSlotID() {
		return slotID;
	}

	ExtendSMConstants getSMConstants() {
		return smConstants;
	}
}
