/*
 * Writes the SM2 token's files, links its library into the system32 folder, and writes a
 * p11config.xml naming it in a client folder beside the key file. It then checks that
 * obreNorUsbKey, opened on that folder, finds the key by its configured name. The key must reject
 * a wrong PIN, accept the right one, and produce a signature that verifies for its text but not
 * for altered text.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.seltezo.security.pkcs11.SM2TokenFiles;

import com.obrenor.base.CAConstant;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Signing and verifying with an SM2 key: the SM2 USB key stand-in is linked into %SystemRoot%/system32 (SystemRoot
 * is set by surefire) and named by a client configuration written here.
 */
public class ObreNorUsbKeySM2Test {

	@Test
	public void sm2KeySignsAndVerifies() throws Exception {
		System.setProperty("java.awt.headless", "true");
		SM2TokenFiles.write();
		File lib = new File(CAConstant.WINDOWS_SYSTEM32, "libsm2token.so");
		lib.getParentFile().mkdirs();
		// Any earlier link is removed, since creating the link fails if the path exists.
		lib.delete();
		Files.createSymbolicLink(lib.toPath(), new File(SM2TokenFiles.LIBRARY).getAbsoluteFile().toPath());
		File root = new File(new File(System.getenv("SM2TOKEN_KEY")).getParentFile(), "client");
		new File(root, "itrusclientcfg").mkdirs();
		Files.write(new File(root, "itrusclientcfg/p11config.xml").toPath(),
				"<ITRUSAPI><Provider key=\"SM2Key\" value=\"libsm2token.so\" name=\"SM2 key\"/></ITRUSAPI>".getBytes());

		obreNorUsbKey key = new obreNorUsbKey(root.getPath());
		assertEquals("SM2 key", key.isUsbKeyExistent());
		assertFalse(key.checkPasswd("000000".getBytes()));
		assertTrue(key.checkPasswd(SM2TokenFiles.PIN.getBytes()));
		byte[] text = "pay 100 to Li Si".getBytes();
		byte[] sig = key.sign(text);
		assertEquals(201, key.verify(text, sig));
		assertEquals(204, key.verify("pay 900 to Li Si".getBytes(), sig));
	}
}
