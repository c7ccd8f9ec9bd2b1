/*
 * Exercises a PKCS#11 key end to end. It registers the BC and TopSM providers, loads a native
 * library, finds a key slot, opens a session, logs in with a PIN and lists the token's
 * certificates. For the certificate whose serial matches a fixed value, it gets the private key
 * handle, runs encode and then decode under SM3withSM2 with that handle, and prints the result as
 * hex.
 */
package com.obrenor.test;

import cn.seltezo.security.sm.TopSMProvider;

import com.obrenor.base.service.PKCS11Service;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class P11ServiceTest {

	@Test	
	public void testP11() throws Exception {

			// Each provider is added only when none with that name is installed, so reruns in the
			// same JVM do not stack duplicate instances.
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			if (Security.getProvider("TopSM") == null) {
				Security.addProvider(new TopSMProvider());
			}

			String p11lib = "C:\\Windows\\system32\\gm3000_pkcs11_tw.dll";

			PKCS11Service ps = new PKCS11Service();
			// A failure to load the library or find the slot stops the test here.
			long slot = PKCS11Service.NULL;
			try {
				ps.getPKCS11Instance(p11lib);
				slot = ps.getKeySlot();
			} catch (Exception e) {
				System.out.println(e.getMessage());
				System.out.println(e);
			}
			// Both calls share one catch that only prints, so slot is still NULL here if either of
			// them threw.
			if (slot == PKCS11Service.NULL) {
				throw new Exception("PKCS#11 library not loaded or no key slot: " + p11lib);
			}

			// Session state is printed before and after Opensession so the change can be seen.
			long ret = ps.getSessionState();
			System.out.println(ret);
			ps.Opensession();
			ret = ps.getSessionState();
			System.out.println(ret);
			
			System.out.println(ret);
			String str = ps.getTokenInfo();
			System.out.println(str);
			String password = "11111111";
			// The login result is printed but not checked, so certificate listing still runs after
			// a failed login.
			boolean flag = ps.usbKeyLogin(password.toCharArray(), "");
			System.out.println(flag);
			String str2 = ps.getTokenInfo();
			System.out.println(str2);
			

			ps.getSessionState();
			HashMap map = ps.getCertMap();

			Set set = map.keySet();
			Iterator it = set.iterator();
			// Fixed 24-byte input for the encode and decode round trip.
			byte[] in = new byte[] { 16, -99, -33, -63, 22, -38, -33, 98, 97,
					-75, 2, -12, 74, -125, 74, 14, 2, -118, -20, -80, 14, -27,
					55, 115 };
			while (it.hasNext()) {
				X509Certificate cert = (X509Certificate) map.get(it.next());
				System.out.println(cert.getSerialNumber().toString(16));
				// toString(16) gives lowercase hex with no leading zeros, so the comparison
				// ignores case and the literal must not carry leading zeros.
				if (cert
						.getSerialNumber()
						.toString(16)
						.equalsIgnoreCase("114a9186314a6db18a5466f524c79a502a4c94dc")) {
					long privateKeyHandle = ps.getPrivateKeyHandle(cert);
					byte[] encry = ps.encode("SM3withSM2", in, privateKeyHandle);

					byte[] orimsg = ps.decode("SM3withSM2", encry, privateKeyHandle);
					System.out.println("DECRY=" + new String(Hex.encode(orimsg)));
				}
			}
		}

}
