/*
 * Implements the host's client key interface by delegating to one obreNorUsbKey instance. The only
 * added logic is the default-PIN login in checkUsbKeyInited and the key and user checks in sign.
 */
package com.obrenor.pki.rsa;

import com.dornemex.eas.base.security.provider.client.IPKIClientExt2Provider;
import com.obrenor.base.ClientConfParser;

import java.awt.Window;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 客户端提供者：宿主通过IPKIClientExt2Provider加载，由obreNorUsbKey完成USBKey操作。
 */
public class obreNorClientProvider implements IPKIClientExt2Provider {
	private static final Logger log = Logger.getLogger(obreNorClientProvider.class);

	private obreNorUsbKey usbKey = new obreNorUsbKey();

	public boolean isUsbKeyExistent() {
		// The key counts as present when the USBKey object returns any non-null value.
		return usbKey.isUsbKeyExistent() != null;
	}

	public boolean checkPasswd(byte[] password) {
		return usbKey.checkPasswd(password);
	}

	public byte[] exportCertificate() throws Exception {
		return usbKey.exportCertificate();
	}

	public byte[] getUserID() {
		return usbKey.getUserID();
	}

	public String GetKeyID() {
		return usbKey.GetKeyID();
	}

	/**
	 * USBKey已插入且已登录；未登录时用p11config.xml中配置的DefaultKeyPin登录
	 */
	public boolean checkUsbKeyInited(Window owner) {
		log.info(">>checkUsbKeyInited()");
		if (!isUsbKeyExistent()) {
			return false;
		}
		if (usbKey.hasLoginOn()) {
			return true;
		}
		String pin = ClientConfParser.getInstance().getClientConfig().getDefaultKeyPin();
		// A missing or empty DefaultKeyPin returns false without a login attempt; the PIN bytes
		// use the platform's default charset.
		return pin != null && pin.length() > 0 && usbKey.checkPasswd(pin.getBytes());
	}

	/**
	 * 用keyID指定的USBKey为该用户签名，USBKey不符或签名失败时抛出异常
	 */
	public byte[] sign(byte[] data, String keyID, byte[] userID) throws Exception {
		log.info(">>sign(data, " + keyID + ", userID)");
		// A null keyID always fails, so callers must name the key.
		if (keyID == null || !keyID.equals(usbKey.GetKeyID())) {
			throw new Exception("当前USBKey不是指定的USBKey：" + keyID);
		}
		// A null userID skips the owner check; otherwise the bytes must match exactly.
		if (userID != null && !Arrays.equals(userID, usbKey.getUserID())) {
			throw new Exception("当前USBKey不属于指定的用户");
		}
		byte[] signature = usbKey.sign(data);
		if (signature == null) {
			throw new Exception("签名失败");
		}
		return signature;
	}
}
