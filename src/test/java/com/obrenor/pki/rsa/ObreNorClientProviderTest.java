/*
 * Checks obreNorClientProvider on the token from ObreNorUsbKeyTest, with a configuration that sets
 * DefaultKeyPin to 123456. The key is found but not logged in, yet checkUsbKeyInited succeeds. A
 * signature over the provider's key ID and user ID must verify, and signing is expected to fail
 * for any other key ID or user.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.eas.base.security.provider.client.IPKIClientExt2Provider;
import com.obrenor.base.ClientConfParser;
import com.obrenor.base.ServerTestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client provider's rules, on the SoftHSM2 key of ObreNorUsbKeyTest, with a
 * p11config.xml that sets DefaultKeyPin.
 */
public class ObreNorClientProviderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsInWithDefaultPinAndSignsOnlyWithTheNamedKey() throws Exception {
		ObreNorUsbKeyTest.plugKey();
		File root = tmp.newFolder();
		ServerTestSupport.write(new File(root, "itrusclientcfg/p11config.xml"), "<ITRUSAPI><Provider key=\"SoftHSM2\""
				+ " value=\"libsofthsm2.so\" name=\"SoftHSM\"/><DefaultKeyPin>123456</DefaultKeyPin></ITRUSAPI>");
		ClientConfParser.getInstance().getClientConfig(root.getPath());
		obreNorUsbKey key = new obreNorUsbKey();
		key.isUsbKeyExistent();
		assertFalse(key.hasLoginOn());

		IPKIClientExt2Provider provider = new obreNorClientProvider();
		assertTrue(provider.checkUsbKeyInited(null));
		byte[] data = "pay 100 to Li Si".getBytes();
		String keyID = provider.GetKeyID();
		byte[] userID = provider.getUserID();
		assertEquals(201, key.verify(data, provider.sign(data, keyID, userID)));
		try {
			// 0A1B2C3D4F differs only in its last digit from 0A1B2C3D4E, the token certificate's
			// serial, which GetKeyID returns.
			provider.sign(data, "0A1B2C3D4F", userID);
			fail("another key");
		} catch (Exception expected) {
		}
		try {
			// u-1002 stands in place of the certificate's own UID, u-1001.
			provider.sign(data, keyID, "u-1002".getBytes());
			fail("another user");
		} catch (Exception expected) {
		}
	}
}
