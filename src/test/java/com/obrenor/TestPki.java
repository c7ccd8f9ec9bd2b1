package com.obrenor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test data for every test: RSA and SM2 key pairs, CA and user certificates, CRLs, PKCS#12 files
 * and PEM text, made with BouncyCastle 1.78 (its provider is passed explicitly, never registered).
 */
public final class TestPki {
	/**
	 * This one instance is handed to every getInstance call below; this class never adds it to
	 * Security.
	 */
	public static final Provider BC = new BouncyCastleProvider();
	public static final String ACCOUNT_HASH_OID = "1.2.156.112535.1.2.1";
	/**
	 * Milliseconds in a day: 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private TestPki() {
	}

	public static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(1024, RANDOM);
		return g.generateKeyPair();
	}

	/** An EC key pair on the SM2 curve (sm2p256v1). */
	public static KeyPair sm2KeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
		return g.generateKeyPair();
	}

	/** SM3withSM2 for an EC (SM2) key, SHA1withRSA otherwise. */
	public static String signatureAlgorithm(PrivateKey key) {
		// Any key whose algorithm is not exactly "RSA" gets SM3withSM2, whatever its curve.
		return "RSA".equals(key.getAlgorithm()) ? "SHA1withRSA" : "SM3withSM2";
	}

	/** A self-signed CA certificate, valid from yesterday for ten years. */
	public static X509Certificate caCert(String dn, KeyPair kp) throws Exception {
		// The CA always has serial 1, and its basicConstraints extension is critical with cA true.
		return cert(dn, kp.getPublic(), null, kp.getPrivate(), BigInteger.valueOf(1), -1, 3650,
				new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
	}

	/** A user certificate with a random serial, valid from yesterday for a year. */
	public static X509Certificate userCert(String dn, PublicKey pub, X509Certificate ca, PrivateKey caKey,
			Extension... exts) throws Exception {
		// The serial is 64 random bits, in [0, 2^64), so user certificates from one CA almost
		// never collide with each other or with the fixed serials 1, 7 and 8 that the revocation
		// checks use.
		return cert(dn, pub, ca, caKey, new BigInteger(64, RANDOM), -1, 365, exts);
	}

	/**
	 * A certificate valid from now + fromDays to now + toDays (days may be negative), issued by ca
	 * (self-signed when ca is null).
	 */
	public static X509Certificate cert(String dn, PublicKey pub, X509Certificate ca, PrivateKey caKey,
			BigInteger serial, int fromDays, double toDays, Extension... exts) throws Exception {
		// One clock reading serves both bounds, so the validity span is exactly toDays - fromDays.
		long now = System.currentTimeMillis();
		// fromDays * DAY widens int to long, so it cannot overflow. toDays is a double, so 0.5
		// gives now + 43,200,000 ms. With a CA, the issuer name comes from the CA certificate's
		// subject.
		X509v3CertificateBuilder b = ca == null
				? new JcaX509v3CertificateBuilder(new X500Name(dn), serial, new Date(now + fromDays * DAY),
						new Date(now + (long) (toDays * DAY)), new X500Name(dn), pub)
				: new JcaX509v3CertificateBuilder(ca, serial, new Date(now + fromDays * DAY),
						new Date(now + (long) (toDays * DAY)), new X500Name(dn), pub);
		for (Extension e : exts) {
			b.addExtension(e);
		}
		// Parsed back through the BC CertificateFactory so callers get a java.security
		// X509Certificate.
		return toCert(b.build(signer(caKey)).getEncoded());
	}

	/** CRL distribution point extension holding one URI. */
	public static Extension crlDistributionPoint(String url) throws Exception {
		DistributionPointName name = new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url)));
		return new Extension(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(name, null, null) }).getEncoded());
	}

	/** A non-critical extension whose value is the DER of the given object. */
	public static Extension extension(String oid, ASN1Encodable value) throws Exception {
		return new Extension(new ASN1ObjectIdentifier(oid), false, value.toASN1Primitive().getEncoded());
	}

	/** A CRL from ca, this update yesterday, next update in nextDays days, revoking the given serials. */
	public static X509CRL crl(X509Certificate ca, PrivateKey caKey, int nextDays, BigInteger... revoked)
			throws Exception {
		long now = System.currentTimeMillis();
		X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(ca).getSubject(),
				new Date(now - DAY));
		// A negative nextDays gives a CRL whose next update has already passed.
		b.setNextUpdate(new Date(now + nextDays * DAY));
		for (BigInteger s : revoked) {
			// Every entry is revoked as of yesterday with reason keyCompromise.
			b.addCRLEntry(s, new Date(now - DAY), CRLReason.keyCompromise);
		}
		byte[] der = b.build(signer(caKey)).getEncoded();
		return (X509CRL) CertificateFactory.getInstance("X.509", BC).generateCRL(new ByteArrayInputStream(der));
	}

	/** A PKCS#12 file holding key and chain under the given alias. */
	public static byte[] pkcs12(String alias, PrivateKey key, char[] password, X509Certificate... chain)
			throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", BC);
		// Loading with null creates an empty store; entries cannot be set before load.
		ks.load(null, null);
		ks.setKeyEntry(alias, key, password, chain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same password protects both the key entry and the file.
		ks.store(out, password);
		return out.toByteArray();
	}

	/**
	 * A PKCS#7 SignedData (DER) with one signer and no signed attributes, as the product's signers
	 * write it: SHA-1 with rsaEncryption, or SM3 with the SM2 OID as the signature algorithm.
	 */
	public static byte[] signedData(byte[] data, boolean attached, PrivateKey key, X509Certificate cert)
			throws Exception {
		return signedData(data, attached, key, cert, signatureAlgorithm(key), false);
	}

	/** As above, signed with the given algorithm (e.g. "SHA256withRSA"), with or without signed attributes. */
	public static byte[] signedData(byte[] data, boolean attached, PrivateKey key, X509Certificate cert,
			String algorithm, boolean signedAttributes) throws Exception {
		// RSA is chosen by the key type, not by the algorithm argument, so SHA256withRSA still
		// records rsaEncryption.
		final boolean rsa = "RSA".equals(key.getAlgorithm());
		CMSSignatureEncryptionAlgorithmFinder sigAlg = new CMSSignatureEncryptionAlgorithmFinder() {
			public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier id) {
				// The finder overrides the signature algorithm written into SignerInfo:
				// rsaEncryption with NULL parameters, or the SM2 OID with no parameters.
				return new AlgorithmIdentifier(new ASN1ObjectIdentifier(rsa ? "1.2.840.113549.1.1.1"
						: "1.2.156.10197.1.301"), rsa ? DERNull.INSTANCE : null);
			}
		};
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		// Direct signature means no signed attributes, so the signature covers the content itself.
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC).build(), sigAlg).setDirectSignature(!signedAttributes)
				.build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key), cert));
		g.addCertificate(new JcaX509CertificateHolder(cert));
		// When attached is false, the content is left out and the SignedData is detached.
		return g.generate(new CMSProcessableByteArray(data), attached).getEncoded();
	}

	/** A certs-only PKCS#7 (as in a .p7b file), BER-encoded as BouncyCastle writes it. */
	public static byte[] certsOnly(X509Certificate... certs) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		for (X509Certificate c : certs) {
			g.addCertificate(new JcaX509CertificateHolder(c));
		}
		// Absent content plus no signer gives certificates only.
		return g.generate(new CMSAbsentContent()).getEncoded();
	}

	/** PEM text, e.g. pem("CERTIFICATE", cert.getEncoded()). */
	public static String pem(String type, byte[] der) {
		// The MIME encoder breaks lines at 64 characters with "\n" but adds no trailing separator,
		// hence the "\n" before the END line.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	public static X509Certificate toCert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(der));
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder(signatureAlgorithm(key)).setProvider(BC).build(key);
	}
}
