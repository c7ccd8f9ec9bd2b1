package com.obrenor.base.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.seltezo.security.pkcs11.SM2TokenFiles;
import cn.seltezo.security.pkcs11.jna.PKCS11;
import cn.seltezo.security.sm.TopSMProvider;

import java.security.Security;

import org.junit.Test;

/**
 * PKCS11Service on the SM2 USB key stand-in, in P11ServiceTest's flow: log in, pair the certificate with
 * its private key, and encode and decode with the key's handle.
 */
public class PKCS11ServiceSM2Test {

	@Test
	public void encodeDecode() throws Exception {
		// The token files must exist before the library is loaded.
		SM2TokenFiles.write();
		// addProvider does nothing when a provider of that name is already installed.
		Security.addProvider(new TopSMProvider());
		PKCS11Service ps = new PKCS11Service();
		ps.getPKCS11Instance(SM2TokenFiles.LIBRARY);
		ps.getKeySlot();
		ps.Opensession();
		assertTrue(ps.usbKeyLogin(SM2TokenFiles.PIN.toCharArray(), ""));
		// The handle is that of the private key paired with the first certificate found.
		long handle = ps.getPrivateKeyHandle(ps.getCertMap().values().iterator().next());

		byte[] in = new byte[] { 16, -99, -33, -63, 22, -38, -33, 98, 97, -75, 2, -12, 74, -125, 74, 14, 2, -118,
				-20, -80, 14, -27, 55, 115 };
		byte[] encry = ps.encode("SM3withSM2", in, handle);
		// Decoding with the same handle must return the original bytes.
		assertArrayEquals(in, ps.decode("SM3withSM2", encry, handle));
		try {
			ps.encode("SHA256withRSA", in, handle);
			fail("only SM3withSM2 and SHA1withRSA");
		} catch (RuntimeException expected) {
			// Only SM3withSM2 and SHA1withRSA are accepted; anything else throws with this
			// message.
			assertTrue(expected.getMessage().startsWith("does not support such algorithm"));
		}
	}

	/** The stand-in takes one caller at a time: a call from a second thread waits while the module is held. */
	@Test
	public void oneCallerAtATime() throws Exception {
		SM2TokenFiles.write();
		final PKCS11 p11 = new PKCS11Service().getPKCS11Instance(SM2TokenFiles.LIBRARY);
		final long[][] slots = new long[1][];
		Thread other = new Thread() {
			public void run() {
				try {
					slots[0] = p11.C_GetSlotList(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// While this thread holds p11's monitor, the other thread's call must block, so it is
		// still alive after the one-second join.
		synchronized (p11) {
			other.start();
			other.join(1000);
			assertTrue(other.isAlive());
		}
		// Once the monitor is released the call completes. Passing true lists only slots with a
		// token present, and there is exactly one.
		other.join();
		assertEquals(1, slots[0].length);
	}
}
