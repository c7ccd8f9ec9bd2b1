/*
 * Builds X.509 certificates from DER, PEM or PKCS#7 bytes, files, JDK certificates and a servlet
 * request's client certificate, and adds name, serial, validity and CA-signature helpers. Each
 * byte-based loader reaches engineGenerateCertificate, which sniffs the first two bytes to choose
 * PEM, PKCS#7 or plain DER; PEM is unwrapped to DER and reuses the DER path. Each instance holds
 * two parses of the same encoding: the inherited object serves most fields, while a JDK
 * certificate from the SM provider's CertificateFactory supplies the public key. Most string and
 * name helpers format or parse through CertUtils.
 */
package com.obrenor.cert;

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
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class X509Certificate extends X509CertificateObject {
    /**
     * Built from the same DER bytes in the constructor; getPublicKey reads from it instead of the
     * superclass.
     */
    private java.security.cert.X509Certificate cert;
    private static final long serialVersionUID = -6185937594117975468L;
    /**
     * Extension OID looked up by getAccountHash.
     */
    public static String AccountHashOID = "1.2.156.112535.1.2.1";
    /**
     * Servlet request attribute that holds the client certificate chain of a TLS connection;
     * getInstanceFromHttpsClient checks it first.
     */
    protected static String certAttrName = "javax.servlet.request.X509Certificate";
    /**
     * Request header carrying a PEM certificate whose line breaks arrive as tabs; read only when
     * the attribute is absent.
     */
    protected static String _certAttrName = "sslClientAuthCertPEM";

    static {
        // Registering at class load makes SM3withSM2 available to Signature.getInstance in
        // verify(X509Certificate).
        Security.addProvider(new TopSMProvider());
    }

    public X509Certificate(X509CertificateStructure c) throws CertificateParsingException
    {
        super(c);
        try {
            // Parsing the encoding a second time gives a JDK certificate whose public key object
            // comes from this provider; any failure here surfaces as CertificateParsingException.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", new TopSMProvider());
            cert = (java.security.cert.X509Certificate)cf.generateCertificate(new ByteArrayInputStream(c.getDEREncoded()));
        } catch (CertificateException e) {
            throw new CertificateParsingException(e);
        }
    }

    public X509Certificate(ASN1Sequence seq) throws CertificateParsingException {
        this(X509CertificateStructure.getInstance(seq));
    }

    @Override
    public PublicKey getPublicKey(){
        return cert.getPublicKey();
    }

    public static X509Certificate getInstanceFromFile(String certFileName) throws FileNotFoundException, CertificateException{
        FileInputStream fis = new FileInputStream(certFileName);
        try {
            return X509Certificate.engineGenerateCertificate(fis);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null when neither the attribute nor the header is set. From the attribute only
     * element 0, the client's own certificate, is used and re-parsed from its encoding. Both
     * branches print to standard output, and the header branch prints the full PEM text.
     */
    public static X509Certificate getInstanceFromHttpsClient(HttpServletRequest request) throws CertificateException {
        X509Certificate cert = null;
        System.out.println("--log.info(request.isSecure:" + request.isSecure() + ")");
        if (request.getAttribute(certAttrName) != null) {
            System.out.println("--log.info(certAttrName");
            java.security.cert.X509Certificate cs1[] = (java.security.cert.X509Certificate[])request.getAttribute(certAttrName);
            java.security.cert.X509Certificate c1 = cs1[0];
            cert = X509Certificate.getInstance(c1.getEncoded());
        } else if (request.getHeader(_certAttrName) != null) {
            System.out.println("--log.info(_certAttrName");
            String certPem = request.getHeader(_certAttrName);
            try {
                System.out.println("--log.info(certPem" + certPem + ")");
                // Tabs become newlines so readLine finds the armor on separate lines: "-----BEGIN
                // CERTIFICATE-----\t<base64>\t-----END CERTIFICATE-----" turns into three lines,
                // and only the middle one is decoded.
                certPem = certPem.replaceAll("\t", "\n");
                cert = X509Certificate.readPEMCertificate(new ByteArrayInputStream(certPem.getBytes()));
            } catch (IOException e) {
                throw new CertificateException(e.toString());
            }
        }

        return cert;
    }

    public static X509Certificate getInstance(java.security.cert.X509Certificate cert) throws CertificateEncodingException, CertificateException {
        return getInstance(cert.getEncoded());
    }

    /**
     * The string's bytes, in the platform default charset, pass the same byte sniffing as a
     * stream, so PEM text and raw DER held in a string both parse.
     */
    public static X509Certificate getInstance(String pemCertString) throws CertificateException {
        ASN1InputStream in = new ASN1InputStream(pemCertString.getBytes());
        return engineGenerateCertificate(in);
    }

    public static X509Certificate getInstance(byte[] derCertEncoded) throws CertificateException {
        ASN1InputStream in = new ASN1InputStream(derCertEncoded);
        return engineGenerateCertificate(in);
    }

    public static X509Certificate getInstance(InputStream in) throws CertificateException {
        return engineGenerateCertificate(in);
    }

    /**
     * Prefers the CN value; without one it takes the first value of whichever key the names' key
     * set yields first. With no subject names at all it returns null.
     */
    public String getAlias(){
        CertNames names = this.getCertSubjectNames();
        String alias = names.getItem("CN");
        if(alias==null)
        {
            Iterator it=names.keySet().iterator();
            if(it.hasNext())
            {
                String key = (String)it.next();
                Vector values = names.getItems(key);
                alias = (String)values.get(0);
            }
        }
        return alias;
    }
    /**
     * Subject DN with the first "E=" written as "emailAddress=".
     */
    public String getICASubjectDNString(){
        return getSubjectDNString().replaceFirst("E=", "emailAddress=");
    }

    /**
     * Issuer DN with the first "E=" written as "emailAddress=".
     */
    public String getICAIssuerDNString(){
        return getIssuerDNString().replaceFirst("E=", "emailAddress=");
    }

    public String getSubjectDNString(){
        return CertUtils.getX509NameString(getSubjectX500Principal());
    }

    public String getIssuerDNString(){
        return CertUtils.getX509NameString(getIssuerX500Principal());
    }

    public Names getSubjectNames(){
        return CertUtils.parseDistinguishName(getSubjectDNString(), null);
    }

    public CertNames getCertSubjectNames(){
        return CertUtils.parseCertDistinguishName(getSubjectDNString(), null);
    }

    public Names getIssuerNames(){
        return CertUtils.parseDistinguishName(getIssuerDNString(), null);
    }

    public CertNames getCertIssuerNames(){
        return CertUtils.parseCertDistinguishName(getIssuerDNString(), null);
    }

    public String getHexSerialNumber(){
        // The serial is first written as lower-case hex without leading zeros, e.g. 255 becomes
        // "ff", before CertUtils reshapes it.
        return CertUtils.getIEValidSerialNumber(this.getSerialNumber().toString(16));
    }

    public String getICASerialNumber(){
        return CertUtils.getICAValidSerialNumber(this.getSerialNumber().toString(16));
    }

    /**
     * Both bounds are inclusive, so a certificate whose notBefore or notAfter equals the current
     * time counts as valid.
     */
    public boolean isOnValidPeriod(){
        Date notBefore = getNotBefore();
        Date notAfter = getNotAfter();
        Date now = new Date();
        return !(now.before(notBefore) || now.after(notAfter));
    }

    /**
     * Reports failure as false instead of throwing: every exception is printed and mapped to
     * false. Under an EC or SM2 CA key only an SM3withSM2 signature is checked, so any other
     * signature algorithm gives false. For other key types the inherited verify throws on a bad
     * signature, so reaching the following return means success.
     */
    public boolean verify(X509Certificate cACert)
    {
        try {
            PublicKey publicKey = cACert.getPublicKey();
            if("EC".equalsIgnoreCase(publicKey.getAlgorithm())||"SM2".equalsIgnoreCase(publicKey.getAlgorithm()))
            {
                if(AlgorithmId.SM3withSM2_oid.toString().equals(this.getSigAlgOID()))
                {
                    Signature signature = Signature.getInstance("SM3withSM2");
                    signature.initVerify(publicKey);
                    signature.update(this.getTBSCertificate());
                    return signature.verify(this.getSignature());
                }else{
                    return false;
                }
            }else{
                verify(publicKey);
                return true;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Yields null when CertUtils fails with an IOException.
     */
    public String getCRLDistributionPointURL(){
        try {
            return CertUtils.getCRLDistributionPointURL(this);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber(){
        return CertUtils.getIssuerAndSerialNumber(this);
    }

    public String getCertID(){
        return CertUtils.getCertID(this);
    }

    /**
     * Decodes whatever bytes CertUtils.getExtensionValue returns using the platform default
     * charset; null when the certificate lacks the extension.
     */
    public String getAccountHash(){
        String accountHash = null;
        byte[] extValue = CertUtils.getExtensionValue(this, AccountHashOID);
        if(extValue != null)
            accountHash = new String(extValue);
        return accountHash;
    }

    /**
     * Returns a X.509 certificate from the encoded input stream.
     */
    private static X509Certificate engineGenerateCertificate(InputStream in) throws CertificateException{
        try{
            if (!in.markSupported()){
                in = new BufferedInputStream(in);
            }
            in.mark(10);
            int tag = in.read();
            // Unlike the CRL loader, an empty stream returns null here before any parsing is
            // attempted.
            if(tag==-1)
                return null;
            if (tag!=48){//not der format
                in.reset();
                return readPEMCertificate(in);
            }else{
                // A second byte of 0x80 (128) is the BER indefinite-length form, taken as a PKCS#7
                // ContentInfo; a definite-length start such as 0x30 0x82 goes to plain DER. The
                // reset rewinds both sniffed bytes, well within the mark limit of 10.
                if(in.read()==128){//pkcs#7 envelope
                    in.reset();
                    return readPKCS7Certificate(in);
                }else{
                    in.reset();
                    return readDERCertificate(in);
                }
            }
        }catch (Exception e){
            // Any failure, including a ClassCastException when the top object is not a sequence,
            // becomes a CertificateException carrying only the cause's text.
            throw new CertificateException(e.toString());
        }
    }


    /**
     * Same line reader as the CRL loader: reads to '\n', drops every '\r', and returns null only
     * at end of stream with nothing read.
     */
    private static String readLine(InputStream in)
            throws IOException{
        StringBuffer l = new StringBuffer();
        int c;

        while ((c = in.read()) != '\n' && c >= 0){
            if (c == '\r'){
                continue;
            }

            l.append((char)c);
        }

        if (l.length() == 0 && c < 0){
            return null;
        }

        return l.toString();
    }

    private static X509Certificate readDERCertificate(
        InputStream in)
        throws IOException, CertificateParsingException{
        ASN1InputStream dIn = new ASN1InputStream(in);
        // Only the first ASN.1 object is read; any bytes after it are left in the stream.
        ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
        return new X509Certificate(X509CertificateStructure.getInstance(seq));
    }

    private static X509Certificate readPKCS7Certificate(
        InputStream in) throws IOException, CertificateParsingException{
        ASN1InputStream dIn = new ASN1InputStream(in);
        ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
        // Only the first certificate in the SignedData certificate set is returned; any others in
        // the envelope are ignored.
        seq = (ASN1Sequence) SignedData.getInstance(ContentInfo.getInstance(seq).getContent()).getCertificates().getObjectAt(0);
        return new X509Certificate(X509CertificateStructure.getInstance(seq));
    }

    private static X509Certificate readPEMCertificate(InputStream in)
            throws IOException, CertificateParsingException{
        StringBuffer pemBuf = new StringBuffer();
        String line;
        // Every line except the four armor markers is concatenated, so text outside the armor is
        // also fed to the Base64 decoder.
        while ((line = readLine(in)) != null){
            if(line.equals("-----BEGIN CERTIFICATE-----")
                    ||line.equals("-----BEGIN X509 CERTIFICATE-----")
                    ||line.equals("-----END CERTIFICATE-----")
                    ||line.equals("-----END X509 CERTIFICATE-----")){
                continue;
            }else{
                pemBuf.append(line);
            }
        }

        // No body lines, from empty input or armor alone, yields null rather than an exception.
        if (pemBuf.length() != 0){
            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
            return readDERCertificate(bIn);
        }else{
            return null;
        }
    }
}
