/*
 * Loads X.509 revocation lists from a URL, a file, a JDK CRL, a string, bytes or a stream, and
 * adds SM3withSM2 signature checking. Every loader reaches engineGenerateCRL, which peeks at the
 * first byte to choose DER parsing or PEM unwrapping; the PEM path strips armor lines,
 * Base64-decodes the rest and reuses the DER path.
 */
package com.obrenor.cert;

import cn.tca.TopBasicCrypto.asn1.ASN1InputStream;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.x509.CertificateList;
import cn.tca.TopBasicCrypto.jce.provider.X509CRLObject;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.util.Date;

public class X509CRL extends X509CRLObject {
    static {
        // Registering the provider at class load lets Signature.getInstance("SM3withSM2") in
        // verify find an implementation; Security.addProvider leaves an already installed provider
        // in place.
        Security.addProvider(new TopSMProvider());
    }
    public X509CRL(CertificateList certList) throws CRLException
    {
        super(certList);
    }

    /**
     * The connection's stream is parsed completely before the finally block disconnects; an empty
     * response body yields null rather than an exception.
     */
    public static X509CRL getInstanceFromURL(String uRLString) throws IOException, CRLException{
        X509CRL x509CRL = null;
        HttpURLConnection httpURL = null;
        try{
            URL url = new URL(uRLString);
            httpURL = (HttpURLConnection)url.openConnection();
            httpURL.addRequestProperty("User-agent", "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
            x509CRL = X509CRL.getInstance(httpURL.getInputStream());
        }finally{
            if (httpURL != null) {
                httpURL.disconnect();
            }
        }

        return x509CRL;
    }

    /**
     * FileInputStream has no mark support, so engineGenerateCRL buffers it; an IOException from
     * close is ignored.
     */
    public static X509CRL getInstanceFromFile(String cRLFileName) throws FileNotFoundException, CRLException{
        FileInputStream fis = new FileInputStream(cRLFileName);
        try {
            return X509CRL.engineGenerateCRL(fis);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    public static X509CRL getInstance(java.security.cert.X509CRL crl) throws CRLException {
        return getInstance(crl.getEncoded());
    }

    /**
     * The string's bytes, in the platform default charset, pass the same first-byte test, so PEM
     * text starting with '-' takes the PEM path and bytes starting with 0x30 the DER path.
     */
    public static X509CRL getInstance(String pemCRLString)throws CRLException
    {
        ASN1InputStream in = new ASN1InputStream(pemCRLString.getBytes());
        return engineGenerateCRL(in);
    }

    public static X509CRL getInstance(byte[] derCRLEncoded) throws CRLException {
        ASN1InputStream in = new ASN1InputStream(derCRLEncoded);
        return engineGenerateCRL(in);
    }

    public static X509CRL getInstance(InputStream in) throws CRLException {
        return engineGenerateCRL(in);
    }

    public String getIssuerDNString(){
        return CertUtils.getX509NameString(getIssuerX500Principal());
    }

    /**
     * Both bounds are inclusive: a CRL whose thisUpdate or nextUpdate equals the current time
     * still counts as current.
     */
    public boolean isOnValidPeriod()
    {
        Date thisUpdate = getThisUpdate();
        Date nextUpdate = getNextUpdate();
        Date now = new Date();
        return !(now.before(thisUpdate) || now.after(nextUpdate));
    }

    /**
     * Returns a X.509 CRL from the encoded input stream.
     */
    public static X509CRL engineGenerateCRL(InputStream inStream) throws CRLException{
        // Mark and reset push back the sniffed byte, so a stream without mark support is buffered
        // first.
        if (!inStream.markSupported()){
            inStream = new BufferedInputStream(inStream);
        }

        try{
            inStream.mark(10);
            // 48 (0x30) is the DER SEQUENCE tag; anything else is treated as PEM
            if (inStream.read() != 48){
                inStream.reset();
                return readPEMCRL(inStream);
            }else{
                inStream.reset();
                return readDERCRL(inStream);
            }
        }catch (Exception e){
            // Any failure, such as a ClassCastException when the top object is not a sequence,
            // becomes a CRLException carrying only the original exception's text. An empty stream
            // reads -1, takes the PEM path and returns null.
            throw new CRLException(e.toString());
        }
    }

    private static X509CRL readDERCRL(
            InputStream in)throws IOException,CRLException{
        ASN1InputStream dIn = new ASN1InputStream(in);
        return new X509CRL(new CertificateList((ASN1Sequence)dIn.readObject()));
    }

    private static X509CRL readPEMCRL(InputStream in)
            throws IOException, CRLException {
        StringBuffer pemBuf = new StringBuffer();
        String line;
        // Every line except the four armor markers is appended, so text before BEGIN or after END
        // also becomes Base64 input.
        while ((line = readLine(in)) != null) {
            if (line.equals("-----BEGIN CRL-----")
                    || line.equals("-----BEGIN X509 CRL-----")
                    || line.equals("-----END CRL-----")
                    || line.equals("-----END X509 CRL-----")) {
                continue;
            } else{
                pemBuf.append(line);
            }
        }

        if (pemBuf.length() != 0) {
            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
            return X509CRL.readDERCRL(bIn);
        } else{
            return null;
        }
    }

    /**
     * Reads up to '\n', drops each '\r' and maps each byte to one char; "AB\r\nCD" yields "AB",
     * then "CD", then null. An empty line yields "", not null.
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

    @Override
    public void verify(
            PublicKey key)
            throws CRLException,NoSuchAlgorithmException,InvalidKeyException,NoSuchProviderException,SignatureException{
        // Passes the provider name "BC"; an SM3withSM2 CRL ignores that name.
        verify(key, "BC");
    }

    @Override
    public void verify(PublicKey publicKey,
                       String provider)
            throws CRLException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchProviderException,
            SignatureException{
        // For SM3withSM2 the provider argument is ignored: the algorithm comes from the installed
        // providers and is checked over the raw TBSCertList bytes, and a mismatch throws
        // SignatureException.
        if(AlgorithmId.SM3withSM2_oid.toString().equals(super.getSigAlgOID())){
            Signature signature = Signature.getInstance("SM3withSM2");
            signature.initVerify(publicKey);
            signature.update(this.getTBSCertList());
            if(!signature.verify(this.getSignature())){
                throw new SignatureException("CRL does not verify with supplied public key.");
            }
        }else{
            super.verify(publicKey, provider);
        }
    }
}
