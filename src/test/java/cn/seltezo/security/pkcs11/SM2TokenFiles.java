/*
 * Creates, once per JVM, a self-signed SM2 key pair and certificate with Bouncy Castle and keeps
 * them in static fields for the tests. It writes the PKCS#8 private key and the DER certificate to
 * the files named by the SM2TOKEN_KEY and SM2TOKEN_CERT environment variables.
 */
package cn.seltezo.security.pkcs11;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The SM2 key and certificate of the SM2 USB key stand-in (stubs/sm2token), made once per JVM and
 * written to the files SM2TOKEN_KEY and SM2TOKEN_CERT name (set by the pom) before a test loads it.
 */
public final class SM2TokenFiles {

	public static final String LIBRARY = "stubs/sm2token/libsm2token.so";

	/**
	 * Null when SM2TOKEN_PIN is not set.
	 */
	public static final String PIN = System.getenv("SM2TOKEN_PIN");

	public static KeyPair keyPair;

	public static X509Certificate certificate;

	public static synchronized void write() throws Exception {
		// Together with synchronized, this makes later calls return the first pair without
		// rewriting the files.
		if (certificate != null) {
			return;
		}
		BouncyCastleProvider bc = new BouncyCastleProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", bc);
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		keyPair = generator.generateKeyPair();
		X500Name dn = new X500Name("CN=SM2 key user,OU=UID:sm2user");
		long now = System.currentTimeMillis();
		// Subject and issuer are the same name, and the serial is the current time in
		// milliseconds. Validity runs from one day before now to 365 days after.
		certificate = new JcaX509CertificateConverter().setProvider(bc).getCertificate(new JcaX509v3CertificateBuilder(dn,
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365), dn, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(keyPair.getPrivate())));
		File key = new File(System.getenv("SM2TOKEN_KEY"));
		// Creates missing parent directories of the key file.
		key.getParentFile().mkdirs();
		Files.write(key.toPath(), keyPair.getPrivate().getEncoded());
		Files.write(new File(System.getenv("SM2TOKEN_CERT")).toPath(), certificate.getEncoded());
	}
}
