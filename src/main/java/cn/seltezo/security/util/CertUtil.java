package cn.seltezo.security.util;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import cn.seltezo.security.sm.TopSMProvider;

/**
 * Certificate reading.
 */
public class CertUtil {

    /**
     * Reads one X.509 certificate (DER or PEM) through the TopSM provider, so SM2 certificates
     * give an SM2 public key.
     */
    public static Certificate convertCertificate(InputStream in) throws CertificateException {
        // A new provider instance is passed on each call, so nothing needs registering. Only the
        // first certificate in the stream is read.
        return CertificateFactory.getInstance("X.509", new TopSMProvider()).generateCertificate(in);
    }
}
