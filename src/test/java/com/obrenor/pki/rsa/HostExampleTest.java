/*
 * Starts HostExample in a separate JVM with the test's class path, once on the RSA token library
 * and once on the SM2 token library, and checks what it prints. Each run writes a client
 * p11config.xml naming the library, a server folder whose cvm.xml trusts the user's certificate,
 * and a PKCS#12 store with the user's key. It then passes the PIN, the store path and the password
 * as arguments.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertTrue;

import cn.seltezo.security.sm.SM2KeyFactory;

import com.obrenor.TestPki;
import com.obrenor.base.CAConstant;
import com.obrenor.base.ServerTestSupport;
import com.obrenor.test.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The host example started as its own program, as the README starts it: on the SoftHSM2 RSA key
 * and on the SM2 USB key stand-in, each certificate trusted by the server's cvm.xml.
 */
public class HostExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String library, String pin, KeyPair keys, X509Certificate cert, PrivateKey storeKey)
			throws Exception {
		File client = tmp.newFolder();
		ServerTestSupport.write(new File(client, "config/itrusclientcfg/p11config.xml"),
				"<ITRUSAPI><Provider key=\"Key\" value=\"" + library + "\" name=\"USB key\"/></ITRUSAPI>");
		File eas = tmp.newFolder();
		ServerTestSupport.cvmXml(new File(eas, "server/properties/itrusservercfg"), new KeyPair[] { keys },
				new X509Certificate[] { cert });
		File pfx = ServerTestSupport.keyStore(new File(eas, "user.pfx"), "PKCS12", "user", storeKey, "pw", "pw", cert);
		// The two properties point the child at the temporary client root and server home;
		// headless mode keeps AWT from needing a display.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Deasclient.root=" + client,
				"-DEAS_HOME=" + eas, HostExample.class.getName(), pin, pfx.getPath(), "pw").redirectErrorStream(true)
				.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		// The output, with stderr merged into it, is read to the end before waitFor, so the child
		// never stalls on a full pipe.
		for (int n; (n = in.read()) >= 0;) {
			out.write(n);
		}
		p.waitFor();
		// The output is echoed so the child's log appears in the test's own output.
		System.out.print(out);
		return out.toString("UTF-8");
	}

	/**
	 * Each marker must appear somewhere in the output; their order is not checked.
	 */
	private static void assertFlow(String out) {
		assertTrue(out.contains("PIN checked: true"));
		assertTrue(out.contains("verifyCert: 0"));
		assertTrue(out.contains("verify: 201"));
		assertTrue(out.contains("decrypted: host example"));
	}

	@Test
	public void rsaKey() throws Exception {
		// Reuses the token, key pair and certificate that ObreNorUsbKeyTest sets up; plugKey
		// returns at once if it already ran in this JVM.
		ObreNorUsbKeyTest.plugKey();
		assertFlow(run("libsofthsm2.so", "123456", ObreNorUsbKeyTest.keys, ObreNorUsbKeyTest.cert,
				ObreNorUsbKeyTest.keys.getPrivate()));
	}

	@Test
	public void sm2Key() throws Exception {
		// the token reads a standard PKCS#8 key; the certificate carries the key as TopSM encodes it,
		// so that the JDK's PKCS#12 store can hold it beside the TopSM private key
		KeyPair keys = TestPki.sm2KeyPair();
		PublicKey sm2Public = (PublicKey) SM2KeyFactory.INSTANCE.translateKey(keys.getPublic());
		X509Certificate cert = TestPki.cert("CN=SM2 user,OU=UID:sm2user", sm2Public, null, keys.getPrivate(),
				BigInteger.TEN, -1, 365);
		// The token reads its key and certificate from the files named by these environment
		// variables.
		Files.write(new File(System.getenv("SM2TOKEN_KEY")).toPath(), keys.getPrivate().getEncoded());
		Files.write(new File(System.getenv("SM2TOKEN_CERT")).toPath(), cert.getEncoded());
		File lib = new File(CAConstant.WINDOWS_SYSTEM32, "libsm2token.so");
		lib.getParentFile().mkdirs();
		// An earlier link is removed first, because creating a symbolic link fails when the path
		// already exists.
		lib.delete();
		Files.createSymbolicLink(lib.toPath(), new File("stubs/sm2token/libsm2token.so").getAbsoluteFile().toPath());
		assertFlow(run("libsm2token.so", System.getenv("SM2TOKEN_PIN"), keys, cert,
				(PrivateKey) SM2KeyFactory.INSTANCE.translateKey(keys.getPrivate())));
	}
}
