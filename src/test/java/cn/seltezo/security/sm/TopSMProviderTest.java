package cn.seltezo.security.sm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import cn.seltezo.security.ec.NamedCurve;
import cn.seltezo.security.util.CertUtil;
import cn.seltezo.security.x509.AlgorithmId;

public class TopSMProviderTest {

	/** A self-signed SM3withSM2 certificate for the key pair, as DER. */
	static byte[] sm2Cert(KeyPair kp) throws Exception {
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(AlgorithmId.SM3withSM2_oid);
		g.setSerialNumber(new ASN1Integer(7));
		g.setIssuer(new X500Name("CN=SM2 CA"));
		g.setSubject(new X500Name("CN=SM2 CA"));
		g.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
		g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
		g.setSignature(sigAlg);
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		TBSCertificate tbs = g.generateTBSCertificate();
		Signature s = Signature.getInstance("SM3withSM2", new TopSMProvider());
		s.initSign(kp.getPrivate());
		s.update(tbs.getEncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlg);
		v.add(new DERBitString(s.sign()));
		return new DERSequence(v).getEncoded();
	}

	@Test
	public void pkcs12WithSM2KeyLoadsSignsVerifiesAndDecrypts() throws Exception {
		Security.addProvider(new TopSMProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair bcPair = kpg.generateKeyPair();
		KeyPair kp = new KeyPair((java.security.PublicKey) SM2KeyFactory.INSTANCE.translateKey(bcPair.getPublic()),
				(java.security.PrivateKey) SM2KeyFactory.INSTANCE.translateKey(bcPair.getPrivate()));
		byte[] der = sm2Cert(kp);

		// the TopSM factory and the default (SUN) one both give an SM2PublicKey
		X509Certificate cert = (X509Certificate) CertUtil.convertCertificate(new ByteArrayInputStream(der));
		assertTrue(cert.getPublicKey() instanceof SM2PublicKey);
		assertSame(NamedCurve.getECParameterSpec("SM2"), ((SM2PublicKey) cert.getPublicKey()).getParams());
		Certificate sunCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		assertEquals("SM2", sunCert.getPublicKey().getAlgorithm());
		cert.verify(cert.getPublicKey());

		// the 64-byte point form gives the same key as the X.509 form
		byte[] spki = cert.getPublicKey().getEncoded();
		byte[] point = new byte[64];
		System.arraycopy(spki, spki.length - 64, point, 0, 64);
		assertEquals(((SM2PublicKey) cert.getPublicKey()).getW(), new SM2PublicKey(point).getW());

		char[] pw = "123456".toCharArray();
		KeyStore out = KeyStore.getInstance("PKCS12");
		out.load(null, null);
		out.setKeyEntry("sm2", kp.getPrivate(), pw, new Certificate[] { cert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		out.store(pfx, pw);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(pfx.toByteArray()), pw);
		SM2PrivateKey key = (SM2PrivateKey) ks.getKey("sm2", pw);
		assertEquals(((SM2PrivateKey) kp.getPrivate()).getS(), key.getS());

		byte[] text = "SM2 text".getBytes("UTF-8");
		Signature signer = Signature.getInstance("SM3withSM2");
		signer.initSign(key);
		signer.update(text);
		byte[] sig = signer.sign();
		Signature verifier = Signature.getInstance(AlgorithmId.SM3withSM2_oid.toString());
		verifier.initVerify(ks.getCertificate("sm2"));
		verifier.update(text);
		assertTrue(verifier.verify(sig));
		verifier.initVerify(cert);
		verifier.update("changed".getBytes("UTF-8"));
		assertFalse(verifier.verify(sig));

		CipherAgent enc = CipherAgent.getInstance("SM2");
		enc.init(Cipher.ENCRYPT_MODE, cert);
		byte[] encrypted = enc.doFinal(text);
		Cipher dec = Cipher.getInstance("SM2");
		dec.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(text, dec.doFinal(encrypted));
	}
}
