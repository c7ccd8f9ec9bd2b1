/*
 * Holds the settings read from p11config.xml: a default key PIN, a remember-PIN flag, an account
 * id, and two maps keyed by provider key, one to the library value and one to the display name.
 * The setters are package-private and the constructor is protected, so code outside this package
 * can only read the object. Both maps are created on first add, so their getters return null until
 * a provider is added.
 */
package com.obrenor.base;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * p11的默认配置.
 * 
 * 
 * 保存客户端默认配置信息，主要包括P11、CSP等p11提供方的配置信息；
 * 
 */
public class ClientConfig {
	protected ClientConfig() {}

	private String defaultKeyPin = null;
	/**
	 * Defaults to true; it changes only when a RememberPin element is parsed.
	 */
	private boolean rememberPin = true;
	private String AccountId = null;

	String getAccountId() {
		return AccountId;
	}

	void setAccountId(String accountId) {
		AccountId = accountId;
	}

	/**
	 * <Provider key="ITRUSECPCSP" value="ibjcimbkrootECP" /> <br>
	 * 默认加载的版本.<br>
	 * 
	 * Map<ITCTCSP,egitscprootIT><br>
	 * Map<SMP1,obrenorTMK 1.0><br>
	 * Map<TPMP1,SC4.0TEE1.0><br>
	 * ...
	 */
	private Map<String, String> providers;

	/**
	 * <Provider key="ITCTCSP" value="tucsroot" name="ITRUSTMTK1.0"/> <br>
	 * 
	 */
	private Map<String, String> names;

	public String getDefaultKeyPin() {
		return defaultKeyPin;
	}

	void setDefaultKeyPin(String defaultKeyPinStr) {
		this.defaultKeyPin = defaultKeyPinStr;
	}

	public boolean isRememberPin() {
		return rememberPin;
	}

	void setRememberPin(String rememberPinStr) {
		// Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or null give
		// false.
		this.rememberPin = Boolean.parseBoolean(rememberPinStr);
	}

	/**
	 * Returns the internal map itself, so changes made by a caller alter this config.
	 */
	public Map<String, String> getProviders() {
		return providers;
	}

	void addProvider(String providerName, String providerLib) {
		if (providers == null) {
			providers = new HashMap<String, String>();
		}
		// A second put with the same key replaces the earlier library value.
		providers.put(providerName, providerLib);
	}

	public Map<String, String> getNames() {
		return names;
	}

	void addNames(String providerName, String alias) {
		if (names == null) {
			names = new HashMap<String, String>();
		}
		names.put(providerName, alias);
	}
}
