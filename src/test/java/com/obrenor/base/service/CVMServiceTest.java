/*
 * Tests CVMService.doCVM against CAs and CRLs set up in a cvm.xml in a temporary folder. writeCvm
 * writes that file and calls CVM.config. The checks expect fixed return codes for valid, expired,
 * revoked, unknown-issuer and forged certificates under both RSA and SM2 CAs, and an exception
 * when no CRL can be had. With a local HTTP server, they also check that a downloaded CRL is saved
 * only when the CA's own key signed it.
 */
package com.obrenor.base.service;

import static org.junit.Assert.*;

import com.obrenor.TestPki;
import com.obrenor.cvm.CVM;
import com.obrenor.cvm.CRLContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CVMServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The provider is added only when it is missing, so one already registered in the same JVM is
	 * kept.
	 */
	@BeforeClass
	public static void providers() {
		// as ServerConfParser.getInstance() leaves them on the server
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private void writeCvm(String crlUrl, String... cas) throws Exception {
		StringBuilder sb = new StringBuilder("<CVM>");
		for (String ca : cas) {
			// Each CA points at name.cer and name.crl, and CRLUrl is added only when crlUrl is
			// non-null.
			sb.append("<CA><CACertFile>").append(ca).append(".cer</CACertFile><CRLFile>").append(ca)
					.append(".crl</CRLFile>").append(crlUrl == null ? "" : "<CRLUrl>" + crlUrl + "</CRLUrl>")
					.append("<RetryPolicy>0</RetryPolicy><NotCheckCRL>false</NotCheckCRL></CA>");
		}
		File cvm = new File(tmp.getRoot(), "cvm.xml");
		Files.write(cvm.toPath(), sb.append("</CVM>").toString().getBytes("UTF-8"));
		CVM.config(cvm.getPath());
	}

	private void write(String name, byte[] data) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), data);
	}

	private void checkCa(String name, KeyPair ca) throws Exception {
		X509Certificate caCert = TestPki.caCert("CN=" + name + ",O=Test", ca);
		PrivateKey caKey = ca.getPrivate();
		// The user key follows the CA's algorithm, chosen by the prefix of the CA name.
		KeyPair user = name.startsWith("SM2") ? TestPki.sm2KeyPair() : TestPki.rsaKeyPair();
		X509Certificate valid = TestPki.userCert("CN=valid,OU=UID:1", user.getPublic(), caCert, caKey);
		// This certificate has serial 7 and is valid from 30 days ago to yesterday, so it is
		// already expired.
		X509Certificate expired = TestPki.cert("CN=expired", user.getPublic(), caCert, caKey,
				BigInteger.valueOf(7), -30, -1);
		X509Certificate revoked = TestPki.userCert("CN=revoked", user.getPublic(), caCert, caKey);
		X509Certificate revokedExpired = TestPki.cert("CN=both", user.getPublic(), caCert, caKey,
				BigInteger.valueOf(8), -30, -1);
		write(name + ".cer", caCert.getEncoded());
		// The CRL lists the revoked certificate's random serial and serial 8, which the expired
		// certificate named both also carries. For that certificate the test expects 206, not 207.
		write(name + ".crl", TestPki.crl(caCert, caKey, 7, revoked.getSerialNumber(), BigInteger.valueOf(8))
				.getEncoded());
		writeCvm(null, name);

		assertEquals(0, CVMService.doCVM(valid));
		assertEquals(207, CVMService.doCVM(expired));
		assertEquals(206, CVMService.doCVM(revoked));
		assertEquals(206, CVMService.doCVM(revokedExpired));
		KeyPair other = TestPki.rsaKeyPair();
		X509Certificate otherCa = TestPki.caCert("CN=Other CA", other);
		assertEquals(212, CVMService.doCVM(TestPki.userCert("CN=u", user.getPublic(), otherCa, other.getPrivate())));
		// same issuer name, signed by a key that is not the CA's
		X509Certificate forged = TestPki.userCert("CN=forged", user.getPublic(), caCert, other.getPrivate());
		// The issuer name matches the configured CA, so only the signature check can reject this
		// certificate.
		assertEquals(212, CVMService.doCVM(forged));
	}

	@Test
	public void verifiesAgainstConfiguredCaAndCrl() throws Exception {
		checkCa("RSA CA", TestPki.rsaKeyPair());
		checkCa("SM2 CA", TestPki.sm2KeyPair());
	}

	@Test
	public void crlUnavailableWithoutFileOrUrl() throws Exception {
		KeyPair ca = TestPki.rsaKeyPair();
		X509Certificate caCert = TestPki.caCert("CN=No CRL CA", ca);
		write("nocrl.cer", caCert.getEncoded());
		writeCvm(null, "nocrl");
		try {
			CVMService.doCVM(TestPki.userCert("CN=u", ca.getPublic(), caCert, ca.getPrivate()));
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("CRL"));
		}
	}

	@Test
	public void downloadsCrlAndKeepsOnlyTheCasOwn() throws Exception {
		KeyPair ca = TestPki.rsaKeyPair();
		X509Certificate caCert = TestPki.caCert("CN=Download CA", ca);
		X509Certificate revoked = TestPki.userCert("CN=r", ca.getPublic(), caCert, ca.getPrivate());
		// The one-element array lets the handler serve whatever CRL the test puts in it later.
		// This first CRL is signed by a fresh key, not by the CA's key.
		final byte[][] served = { TestPki.crl(caCert, TestPki.rsaKeyPair().getPrivate(), 7,
				revoked.getSerialNumber()).getEncoded() };
		// Port 0 takes any free port, which is read back to build the CRL URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ca.crl", ex -> {
			ex.sendResponseHeaders(200, served[0].length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(served[0]);
			}
		});
		server.start();
		try {
			write("dl.cer", caCert.getEncoded());
			File crlFile = new File(tmp.getRoot(), "dl.crl");
			writeCvm("http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl", "dl");
			// Only one CA is configured, so this is its single context.
			CRLContext context = (CRLContext) CVM.getCRLContexts().values().iterator().next();
			waitForDownload(context);
			assertFalse("a CRL signed by another key is not taken", crlFile.exists());

			served[0] = TestPki.crl(caCert, ca.getPrivate(), 7, revoked.getSerialNumber()).getEncoded();
			// The test asks for the CRL again after changing the served bytes. The wait below then
			// expects the CA-signed copy to be saved to dl.crl.
			context.getX509CRL();
			waitForDownload(context);
			assertTrue(crlFile.exists());
			assertEquals(206, CVMService.doCVM(revoked));
		} finally {
			server.stop(0);
		}
	}

	private static void waitForDownload(CRLContext context) throws InterruptedException {
		// It polls every 50 ms, up to 100 times (about 5 s), until the status is 0, and it returns
		// even if the status never reaches 0.
		for (int i = 0; i < 100 && context.getStatus() != 0; i++) {
			Thread.sleep(50);
		}
	}
}
