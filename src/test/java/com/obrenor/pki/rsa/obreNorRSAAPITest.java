/*
 * Builds a small PKI once for all tests: an RSA and an SM2 test CA, user certificates (one listed
 * in the CRLs, two sharing the subject and key of UID u4, one stored only in the ica database), a
 * CVM configuration, a datasource.properties file and two in-memory H2 databases holding the
 * certificate rows. The obreNorRSAAPI instance is created last, after every row is in place, and
 * all tests share it with the static keys and certificates. Signatures are made locally with the
 * matching private keys, and the API's integer results are compared with 201, 204, 206 and 221.
 */
package com.obrenor.pki.rsa;

import static com.obrenor.base.ServerTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obrenor.TestPki;
import com.obrenor.base.ServerTestSupport;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Through obreNorRSAAPI: verify by certificate and by serial, export, envelopes. */
public class obreNorRSAAPITest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] TEXT = "pay 100.00 to 6222 0001".getBytes();
	/**
	 * %s is filled with the database name, ica or top. DB_CLOSE_DELAY=-1 keeps an H2 in-memory
	 * database alive after its last connection closes, so rows written by insert, which closes its
	 * connection, are still there for the API. INIT reruns the schema script on every new
	 * connection.
	 */
	private static final String DB = "jdbc:h2:mem:%s;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/obrenor_certinfo.sql'";

	private static obreNorRSAAPI api;
	private static KeyPair rsa, sm2, revoked, renewed;
	private static X509Certificate rsaCert, sm2Cert, revokedCert, expiredCert, renewedCert, icaOnlyCert;
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		// The CVM XML and datasource.properties are written into this subfolder, while the API
		// below is handed the temporary root that contains it.
		dir = tmp.newFolder("itrusservercfg");
		KeyPair rsaCa = TestPki.rsaKeyPair(), sm2Ca = TestPki.sm2KeyPair();
		X509Certificate rsaCaCert = TestPki.caCert("CN=Test RSA CA,O=Test", rsaCa);
		X509Certificate sm2CaCert = TestPki.caCert("CN=Test SM2 CA,O=Test", sm2Ca);
		rsa = TestPki.rsaKeyPair();
		sm2 = ServerTestSupport.sm2KeyPair();
		revoked = TestPki.rsaKeyPair();
		renewed = TestPki.rsaKeyPair();
		rsaCert = TestPki.userCert("CN=rsa,OU=UID:u1,O=Test", rsa.getPublic(), rsaCaCert, rsaCa.getPrivate());
		sm2Cert = TestPki.userCert("CN=sm2,OU=UID:u2,O=Test", sm2.getPublic(), sm2CaCert, sm2Ca.getPrivate());
		revokedCert = TestPki.userCert("CN=revoked,OU=UID:u3,O=Test", revoked.getPublic(), rsaCaCert, rsaCa.getPrivate());
		// Same subject and key as renewedCert, with a fixed serial: 0x4A1 has three hex digits, so
		// serial() stores it as 04A1.
		expiredCert = TestPki.cert("CN=old,OU=UID:u4,O=Test", renewed.getPublic(), rsaCaCert, rsaCa.getPrivate(),
				BigInteger.valueOf(0x4A1), -30, -1);
		renewedCert = TestPki.userCert("CN=old,OU=UID:u4,O=Test", renewed.getPublic(), rsaCaCert, rsaCa.getPrivate());
		// CVM: both CAs; the CRLs revoke revokedCert
		ServerTestSupport.cvmXml(dir, new KeyPair[] { rsaCa, sm2Ca }, new X509Certificate[] { rsaCaCert, sm2CaCert },
				revokedCert.getSerialNumber());
		// dbmodel=1 is the starting model. Both datasources log in as sa with an empty password,
		// the same login that insert uses.
		write(new File(dir, "datasource.properties"), "dbmodel=1", "ica_driverclass=org.h2.Driver",
				"ica_dburl=" + String.format(DB, "ica"), "ica_user=sa", "ica_password=",
				"top_driverclass=org.h2.Driver", "top_dburl=" + String.format(DB, "top"), "top_user=sa", "top_password=");
		// Both databases get the same five rows. UID u4 appears twice: once for the certificate
		// the test treats as expired and once for its renewal.
		for (String db : new String[] { "ica", "top" }) {
			insert(db, rsaCert, "u1", "VALID");
			insert(db, sm2Cert, "u2", "VALID");
			insert(db, revokedCert, "u3", "REVOKE");
			insert(db, expiredCert, "u4", "VALID");
			insert(db, renewedCert, "u4", "VALID");
		}
		// Reuses rsa's key pair, so a signature made with rsa's private key also matches this
		// certificate. Only the ica database gets its row.
		icaOnlyCert = TestPki.userCert("CN=ica only,OU=UID:u5,O=Test", rsa.getPublic(), rsaCaCert, rsaCa.getPrivate());
		insert("ica", icaOnlyCert, "u5", "VALID");
		api = new obreNorRSAAPI(tmp.getRoot().getPath());
	}

	@Test
	public void verifyWithCertificate() throws Exception {
		X509Certificate rsaUser = api.getX509CertificateFormBytes(rsaCert.getEncoded());
		// A correct signature over TEXT is expected to give 201 with either SHA-1 or SHA-256, and
		// with SM3withSM2 for the SM2 certificate.
		assertEquals(201, api.verify(TEXT, sign("SHA1withRSA", rsa.getPrivate(), TEXT), rsaUser));
		assertEquals(201, api.verify(TEXT, sign("SHA256withRSA", rsa.getPrivate(), TEXT), rsaUser));
		assertEquals(201, api.verify(TEXT, sign("SM3withSM2", sm2.getPrivate(), TEXT),
				api.getX509CertificateFormBytes(sm2Cert.getEncoded())));
		// The signature is over TEXT, but a different amount is passed as the data, so 204 is
		// expected.
		assertEquals(204, api.verify("pay 900.00 to 6222 0001".getBytes(), sign("SHA1withRSA", rsa.getPrivate(), TEXT), rsaUser));
		// The signature matches revokedCert's key, so the only thing wrong is that its serial is
		// in the CRLs, and 206 is expected.
		assertEquals(206, api.verify(TEXT, sign("SHA1withRSA", revoked.getPrivate(), TEXT),
				api.getX509CertificateFormBytes(revokedCert.getEncoded())));
	}

	@Test
	public void verifyBySerialInEachDbModel() throws Exception {
		byte[] sig = sign("SHA1withRSA", rsa.getPrivate(), TEXT);
		for (String model : new String[] { "1", "2", "3" }) {
			ServerTestSupport.useDbmodel(model);
			assertEquals(201, api.verify(serial(rsaCert), TEXT, sig));
			// 7E57 matches no stored serial, and 221 is expected.
			assertEquals(221, api.verify("7E57", TEXT, sig));
			assertEquals(206, api.verify(serial(revokedCert), TEXT, sign("SHA1withRSA", revoked.getPrivate(), TEXT)));
			// the expired certificate's UID has a renewed one, which is used
			assertEquals(201, api.verify(serial(expiredCert), TEXT, sign("SHA1withRSA", renewed.getPrivate(), TEXT)));
			// Exporting by the old serial is expected to return the renewed certificate's DER, not
			// the old one's.
			assertArrayEquals(renewedCert.getEncoded(), api.exportCertificate(serial(expiredCert)));
			assertArrayEquals(sm2Cert.getEncoded(), api.exportCertificate(serial(sm2Cert)));
		}
		// only dbmodel 2 does not look into the ObrenorRA database
		ServerTestSupport.useDbmodel("2");
		// sig, made with rsa's key, matches icaOnlyCert, so the two expected codes differ only in
		// which database is consulted.
		assertEquals(221, api.verify(serial(icaOnlyCert), TEXT, sig));
		ServerTestSupport.useDbmodel("3");
		assertEquals(201, api.verify(serial(icaOnlyCert), TEXT, sig));
	}

	@Test
	public void envelopeWithPfxAndJks() throws Exception {
		File pfx = ServerTestSupport.keyStore(new File(dir, "sm2.pfx"), "PKCS12", "sm2", sm2.getPrivate(), "pw", "pw", sm2Cert);
		File jks = ServerTestSupport.keyStore(new File(dir, "rsa.jks"), "JKS", "rsa", rsa.getPrivate(), "pw", "pw", rsaCert);
		byte[] env = api.MessageEncrypt(api.getX509CertificateFormBytes(sm2Cert.getEncoded()), TEXT);
		assertArrayEquals(TEXT, api.MessageDecrypt(pfx.getPath(), "pw", null, env));
		env = api.MessageEncrypt(api.getX509CertificateFormBytes(rsaCert.getEncoded()), TEXT);
		assertArrayEquals(TEXT, api.MessageDecrypt(jks.getPath(), "pw", "rsa", env));
	}

	/**
	 * Signs with the named algorithm through the TestPki.BC provider, for RSA and SM2 keys alike.
	 */
	private static byte[] sign(String alg, PrivateKey key, byte[] data) throws Exception {
		Signature s = Signature.getInstance(alg, TestPki.BC);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	/** The serial as the RA stores it: upper-case hex of whole bytes. */
	private static String serial(X509Certificate cert) {
		String hex = cert.getSerialNumber().toString(16).toUpperCase();
		// BigInteger.toString(16) gives lower-case digits with no leading zero; padding to an even
		// length keeps whole bytes, for example 0x4A1 gives 4a1, then 4A1, then 04A1.
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	private static void insert(String db, X509Certificate cert, String uid, String status) throws Exception {
		// Opens a fresh connection for each row; DB_CLOSE_DELAY=-1 keeps the data after close.
		Connection c = DriverManager.getConnection(String.format(DB, db), "sa", "");
		PreparedStatement ps = c.prepareStatement("insert into OBRENOR_CERTINFO (CERT_SERIALNUMBER, CERT_SIGN_BUF,"
				+ " USER_ADDTIONAL_FIELD1, CERT_STATUS) values (?, ?, ?, ?)");
		// Each row holds the serial in serial()'s form, the certificate as Base64 of its DER, the
		// UID in USER_ADDTIONAL_FIELD1 and a status word, VALID or REVOKE in this test.
		ps.setString(1, serial(cert));
		ps.setString(2, Base64.getEncoder().encodeToString(cert.getEncoded()));
		ps.setString(3, uid);
		ps.setString(4, status);
		ps.executeUpdate();
		c.close();
	}
}
