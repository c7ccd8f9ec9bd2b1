/*
 * Tests that loading the server configuration rewrites plaintext passwords in
 * datasource.properties and servercert.properties as ciphertext while handing back the plaintext.
 * On a reload it must decrypt the stored values without encrypting them again. resetParser runs
 * before each load and clears the cached state, so each load really reads the file again. The
 * second test shows that a licence signed by an unrelated key makes the load throw, yet by then
 * the passwords are already encrypted and the server key store already built.
 */
package com.obrenor.base;

import static com.obrenor.base.ServerTestSupport.load;
import static com.obrenor.base.ServerTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrenor.TestPki;
import com.obrenor.base.service.CodeEnvCheck;
import com.obrenor.base.service.ServerKeyStore;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Server configuration load, password encryption, licence refusal. */
public class ServerConfParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void removeServerFiles() {
		// CAConstant.DB_CFG is a fixed path outside the temporary folder, so it is removed by hand
		// after each test.
		new File(CAConstant.DB_CFG).delete();
	}

	@Test
	public void firstLoadEncryptsPasswordsNextLoadDecrypts() throws Exception {
		File given = tmp.newFolder("given");
		// The test covers both the default location, read by the no-argument getServerConfig, and
		// a file under a given folder, read by getServerConfig with that folder.
		for (File ds : new File[] { new File(CAConstant.DB_CFG), new File(given, "itrusservercfg/datasource.properties") }) {
			write(ds, "# RA database", "dbmodel=1", "ica_password=icaSecret", "top_password=topSecret",
					"dbEncryptionEnabled=true");
			String encrypted = null;
			for (int load = 0; load < 2; load++) {
				ServerTestSupport.resetParser();
				ServerConfig config = ds.getPath().equals(CAConstant.DB_CFG)
						? ServerConfParser.getInstance().getServerConfig()
						: ServerConfParser.getInstance().getServerConfig(given.getPath());
				assertEquals("icaSecret", config.getIca_password());
				assertEquals("topSecret", config.getTop_password());
				Properties p = load(ds);
				assertNotEquals("icaSecret", p.getProperty("ica_password"));
				assertEquals("true", p.getProperty("dbEncryption"));
				assertEquals("true", p.getProperty("certEncryption"));
				if (load == 1) {
					// The second load must leave the ciphertext written by the first load exactly
					// as it was.
					assertEquals("encrypted once", encrypted, p.getProperty("ica_password"));
				}
				encrypted = p.getProperty("ica_password");
			}
			// Rewriting the file keeps the comment line and the line after it, in that order.
			assertTrue(new String(Files.readAllBytes(ds.toPath())).contains("# RA database\ndbmodel=1\n"));
		}
	}

	@Test
	public void servercertPasswordsEncryptedAndForeignLicenceRefused() throws Exception {
		// The config is loaded from the parent of this folder, so the files sit in
		// eas/itrusservercfg.
		File dir = tmp.newFolder("eas", "itrusservercfg");
		KeyPair kp = TestPki.rsaKeyPair();
		X509Certificate cert = TestPki.caCert("CN=server", kp);
		File jks = ServerTestSupport.keyStore(new File(dir, "server.jks"), "JKS", "server", kp.getPrivate(), "storepw",
				"keypw", cert);
		File sc = write(new File(dir, "servercert.properties"), "signcertpath=" + jks, "signcerttype=jks",
				"signkeyalias=server", "signfilepwd=storepw", "signkeypass=keypw", "certEncryptionEnabled=true");
		// A licence signed by a key that is not the licence issuer's
		byte[] content = ("00-11-22-33-44-55&" + System.getProperty("EAS_HOME")).getBytes("UTF-8");
		KeyPair other = TestPki.rsaKeyPair();
		byte[] sig = TestPki.signedData(content, false, other.getPrivate(), TestPki.caCert("CN=Not the issuer", other));
		// The licence file holds the Base64 signature, then '&', then the Base64 content written
		// in reverse.
		File licence = write(new File(dir, "codelicense"), Base64.toBase64String(sig) + "&"
				+ new StringBuilder(Base64.toBase64String(content)).reverse());

		for (int load = 0; load < 2; load++) {
			ServerTestSupport.resetParser();
			try {
				ServerConfParser.getInstance().getServerConfig(dir.getParent());
				fail("loaded without a valid licence");
			} catch (RuntimeException expected) {
			}
			Properties p = load(sc);
			assertNotEquals("storepw", p.getProperty("signfilepwd"));
			assertNotEquals("keypw", p.getProperty("signkeypass"));
			assertEquals("true", p.getProperty("certEncryption"));
			// the key store opened with the plaintext passwords the load gave
			assertArrayEquals(cert.getEncoded(), ServerKeyStore.getInstance(null).getCert().getEncoded());
		}
		// Checked directly, the same licence also fails against the server certificate.
		assertFalse(CodeEnvCheck.check(licence.getPath(), cert));
	}
}
