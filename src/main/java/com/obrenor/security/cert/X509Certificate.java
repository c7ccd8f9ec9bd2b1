/*
 * Extends the provider's X509CertificateObject with factory methods, DN and serial number
 * formatting, validity and issuer checks, and extension lookups. The factories take a file, bytes,
 * a string, a stream or a servlet request. All of them lead to engineGenerateCertificate, which
 * looks at the first bytes to choose PEM text, a PKCS#7 SignedData or a plain DER certificate.
 * Each instance also parses its own encoding a second time through TopSMProvider and returns that
 * copy's public key, which the SM2 branch of verify depends on. Formatting, CRL, ID and extension
 * helpers delegate to CertUtils.
 */
package com.obrenor.security.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.pkcs.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.pkcs.SignedData;
import cn.tca.TopBasicCrypto.asn1.x509.X509CertificateStructure;
import cn.tca.TopBasicCrypto.jce.provider.X509CertificateObject;
import cn.tca.TopBasicCrypto.util.encoders.Base64;
import cn.seltezo.security.sm.TopSMProvider;
import cn.seltezo.security.x509.AlgorithmId;

import com.obrenor.util.CertUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class X509Certificate extends X509CertificateObject {
	/**
	 * A second parse of the same DER encoding through TopSMProvider; getPublicKey reads its key
	 * from this copy instead of from the superclass.
	 */
	private java.security.cert.X509Certificate cert;
	
	static {
		Security.addProvider(new TopSMProvider());
	}
	
	/**
	 * OID of the extension whose raw value getAccountHash returns.
	 */
	public static String AccountHashOID = "1.2.156.112535.1.2.1";
	
	/**
	 * Request attribute in which the servlet container places the TLS client certificate chain.
	 */
	protected static String certAttrName = "javax.servlet.request.X509Certificate";
	/**
	 * Request header from which a PEM certificate is read when the attribute is absent.
	 */
	protected static String _certAttrName = "sslClientAuthCertPEM";
	
	public X509Certificate(X509CertificateStructure x509) throws
			CertificateParsingException {
		super(x509);
		try {
			// A parse failure is wrapped as CertificateParsingException, so the constructor
			// declares only that one exception type.
			cert = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509", new TopSMProvider()).generateCertificate(
					new ByteArrayInputStream(x509.getDEREncoded()));
		}catch (java.security.cert.CertificateException ce) {
			throw new CertificateParsingException(ce);
		}
	}
	
    public X509Certificate(ASN1Sequence as) throws
			CertificateParsingException {
		this(X509CertificateStructure.getInstance(as));
	}
	
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public String getHexSerialNumber(){
		return CertUtils.getIEValidSerialNumber(getSerialNumber().toString(16));
	}
	
	public boolean isOnValidPeriod(){
		Date notBefore = getNotBefore();
		Date notAfter = getNotAfter();
		Date now = new Date();
		
		// Both ends are inclusive: a current time exactly equal to notBefore or notAfter still
		// counts as valid.
		return !(now.before(notBefore) || now.after(notAfter));
	}
	
	public static X509Certificate getInstanceFromFile(String certFileName) 
			throws FileNotFoundException, java.security.cert.CertificateException {
		FileInputStream fis = new FileInputStream(certFileName);
		try {
			// The stream is closed in the finally block whether or not parsing succeeds; errors
			// from close are ignored.
			return engineGenerateCertificate(fis);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static X509Certificate getInstanceFromHttpsClient(HttpServletRequest request) 
			throws java.security.cert.CertificateException {
		// The container attribute takes priority, and only the first certificate in its chain is
		// used; the header is read only when the attribute is missing, and null is returned when
		// both are absent.
		if(request.getAttribute(certAttrName)!=null){
			//从请求属性获取客户端证书
			java.security.cert.X509Certificate[] certs = (java.security.cert.X509Certificate[])request.getAttribute(certAttrName); 
			java.security.cert.X509Certificate cert = certs[0];//获取到证书对象cert  

			return getInstance(cert.getEncoded());
        }else if(request.getHeader(_certAttrName)!=null){ //从请求头获取PEM证书
        	String certPem = request.getHeader(_certAttrName);    
        	try{
        		//换行可能以TAB (0x9)代替   	
	        	certPem = certPem.replaceAll("\t", "\n");	
				return readPEMCertificate(new ByteArrayInputStream(certPem.getBytes()));
			}catch(IOException e){ 
				throw new java.security.cert.CertificateException(e.toString());
			}  	
        }
		return null;
	}
	
	public static X509Certificate getInstance(java.security.cert.X509Certificate cert)
			throws CertificateEncodingException, java.security.cert.CertificateException{
		return getInstance(cert.getEncoded());
	}

	public static X509Certificate getInstance(String pemCertString) throws java.security.cert.CertificateException {
		// The string's bytes go through the same format detection, so both PEM text and
		// DER-as-bytes are accepted.
		ASN1InputStream in = new ASN1InputStream(pemCertString.getBytes());
		return engineGenerateCertificate(in);
	}
	
	public static X509Certificate getInstance(byte[] derCertEncoded) throws java.security.cert.CertificateException {
		ASN1InputStream in = new ASN1InputStream(derCertEncoded);
		return engineGenerateCertificate(in);
	}
	
	public static X509Certificate getInstance(InputStream in) throws java.security.cert.CertificateException {
		return engineGenerateCertificate(in);
	}

	public String getICASubjectDNString() {
		return getSubjectDNString().replaceFirst("E=", "emailAddress=");
	}
	
	public String getICAIssuerDNString() {
		return getIssuerDNString().replaceFirst("E=", "emailAddress=");
	}
	
	public String getSubjectDNString() {
		return CertUtils.getX509NameString(getSubjectX500Principal());
	}
	
	public String getIssuerDNString() {
		return CertUtils.getX509NameString(getIssuerX500Principal());
	}
	
	public String getICASerialNumber() {
		return CertUtils.getICAValidSerialNumber(getSerialNumber().toString(16));
	}
	
	public boolean verify(X509Certificate cACert){
		try{
			PublicKey publicKey = cACert.getPublicKey();
			// An SM2 CA key is accepted only when this certificate's signature algorithm OID is
			// SM3withSM2; any other OID returns false.
			if ("SM2".equalsIgnoreCase(publicKey.getAlgorithm())) {
				if (AlgorithmId.SM3withSM2_oid.toString().equals(getSigAlgOID())) {
					Signature signature = Signature.getInstance("SM3withSM2");
					signature.initVerify(publicKey);
					signature.update(getTBSCertificate());
					return signature.verify(getSignature());
				} else {
					return false;
				}
			}
			
			// The inherited verify throws on failure, and the catch turns that into false;
			// returning normally means the signature is valid.
			this.verify(publicKey);
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	public String getCRLDistributionPointURL(){
		try{
			return CertUtils.getCRLDistributionPointURL(this);
		}catch(IOException e){
			// The stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return null;
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber(){
		
		return CertUtils.getIssuerAndSerialNumber(this);
	}
	
	public String getCertID(){
		return CertUtils.getCertID(this);
	}
	
	public String getAccountHash(){
		byte extValue[] = CertUtils.getExtensionValue(this, AccountHashOID);
		// The raw extension bytes are turned into a String with the platform default charset.
		if(extValue != null)
			return new String(extValue);
		
		return null;
	}
	
	private static X509Certificate engineGenerateCertificate(InputStream in)
			throws java.security.cert.CertificateException {
		try{
			// mark and reset need stream support, so streams without it are wrapped in a
			// BufferedInputStream.
			if (!in.markSupported()) {
				in = new BufferedInputStream(in);
			}
			// At most two bytes are read before each reset, so the mark limit of 10 is enough.
			in.mark(10);
			int tag = in.read();
			// An empty stream gives null instead of an exception.
			if (tag == -1) {
				return null;
			}
			// 48 is the DER SEQUENCE tag (0x30); input starting with anything else is parsed as
			// PEM text.
			if (tag != 48) {
				in.reset();
				return readPEMCertificate(in);
			}
			// A length byte of 128 (0x80) marks indefinite-length encoding, which is taken to be a
			// PKCS#7 ContentInfo; definite lengths are parsed as a single DER certificate.
			if (in.read() == 128) {
				in.reset();
				return readPKCS7Certificate(in);
			}
			in.reset();
			return readDERCertificate(in);
		}catch(Exception e){
			// Any failure, including an unexpected ASN.1 type, is rethrown as CertificateException
			// carrying only the original exception's text.
			throw new java.security.cert.CertificateException(e.toString());
		}
	}

	private static String readLine(InputStream in)
			throws IOException {
		// Reads up to '\n' and drops every '\r'. Returns null only at end of stream when no
		// characters were read, so a blank line comes back as "".
		StringBuffer l = new StringBuffer();
		int c;
		for (;
				((c = in.read()) != '\n') && (c >= 0);)
		{
			if (c == '\r') {
				continue;
			}
			l.append((char)c);
		}

		if ((l.length() == 0) && (c < 0)) {
			return null;
		}
		return l.toString();
	}
	
	private static X509Certificate readDERCertificate(InputStream in)
			throws IOException, CertificateParsingException {
		ASN1InputStream dIn = new ASN1InputStream(in);
	
		// Only the first ASN.1 object in the stream is read, and it must be a SEQUENCE or the cast
		// fails.
		ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
		return new X509Certificate(X509CertificateStructure.getInstance(seq));
	}
	
	private static X509Certificate readPKCS7Certificate(InputStream in)
			throws IOException, CertificateParsingException {
		ASN1InputStream dIn = new ASN1InputStream(in);
		ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
		// Takes only the first certificate in the SignedData certificate set.
		seq = (ASN1Sequence) SignedData.getInstance(ContentInfo.getInstance(seq).getContent()).getCertificates().getObjectAt(0);
		return new X509Certificate(X509CertificateStructure.getInstance(seq));
	}
	
	private static X509Certificate readPEMCertificate(InputStream in)
			throws IOException, CertificateParsingException {
		StringBuffer pemBuf = new StringBuffer();
		String line;
		while ((line = readLine(in)) != null) {
			// Only these exact armor lines are skipped; every other line is appended to the Base64
			// text with no separator.
			if (line.equals("-----BEGIN CERTIFICATE-----")
					|| line.equals("-----BEGIN X509 CERTIFICATE-----")
					|| line.equals("-----END CERTIFICATE-----")
					|| line.equals("-----END X509 CERTIFICATE-----")) {
				continue;
			}
			pemBuf.append(line);
		}
		// Input with no content lines gives null instead of a certificate.
		if (pemBuf.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
			return readDERCertificate(bIn);
		}
		return null;
	}

}
