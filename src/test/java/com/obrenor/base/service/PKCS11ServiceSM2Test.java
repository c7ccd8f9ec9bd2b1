package com.obrenor.base.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.seltezo.security.pkcs11.SM2TokenFiles;
import cn.seltezo.security.sm.TopSMProvider;

import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SM2 on the SM2 USB key stand-in through PKCS11Service, in P11ServiceTest's flow: log in, pair
 * the certificate with its private key, and use the key's handle.
 */
public class PKCS11ServiceSM2Test {

	private static final byte[] TEXT = "pay 100 to Li Si".getBytes();

	private static PKCS11Service ps;

	private static long handle;

	@BeforeClass
	public static void login() throws Exception {
		SM2TokenFiles.write();
		Security.addProvider(new TopSMProvider());
		ps = new PKCS11Service();
		ps.getPKCS11Instance(SM2TokenFiles.LIBRARY);
		ps.getKeySlot();
		ps.Opensession();
		assertTrue(ps.usbKeyLogin(SM2TokenFiles.PIN.toCharArray(), ""));
		handle = ps.getPrivateKeyHandle(ps.getCertMap().values().iterator().next());
	}

	@Test
	public void job6EncodeDecode() throws Exception {
		byte[] in = new byte[] { 16, -99, -33, -63, 22, -38, -33, 98, 97, -75, 2, -12, 74, -125, 74, 14, 2, -118,
				-20, -80, 14, -27, 55, 115 };
		byte[] encry = ps.encode("SM3withSM2", in, handle);
		assertArrayEquals(in, ps.decode("SM3withSM2", encry, handle));
		try {
			ps.encode("SHA256withRSA", in, handle);
			fail("only SM3withSM2 and SHA1withRSA");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("does not support such algorithm"));
		}
	}

	@Test
	public void job5Sm2Sign() throws Exception {
		Signature verifier = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
		verifier.initVerify(SM2TokenFiles.certificate.getPublicKey());
		verifier.update(TEXT);
		assertTrue(verifier.verify(ps.sign(handle, TEXT, "SM3withSM2")));
	}
}
