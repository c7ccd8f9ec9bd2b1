/*
 * Produces PKCS#7 signatures with a private key held in a Windows certificate store.
 * initCertWithKey must run first: it asks the store for the key of the given certificate and keeps
 * both in the inherited fields. signMessage then signs with that key, a one-certificate chain and
 * the store provider's name.
 */
package com.obrenor.cryptorole.bc;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.WindowsCertStore;
import com.obrenor.security.pkcs.PKCS7SignedData;

import java.security.cert.X509Certificate;

public class SenderSunMSCAPIImpl extends SenderBcImpl {

    private WindowsCertStore windowsCertStore;

    public SenderSunMSCAPIImpl(WindowsCertStore windowsCertStore) {
        this.windowsCertStore = windowsCertStore;
    }

    public void initCertWithKey(X509Certificate certOfSigner) throws CryptoException {
        try {
            keyOfSigner = windowsCertStore.getPrivateKey(certOfSigner);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        // The certificate is kept even when no key was found, but keyOfSigner stays null, so
        // signMessage still refuses to sign.
        this.certOfSigner = certOfSigner;
        if (keyOfSigner == null)
            throw new CryptoException("指定的证书[" + certOfSigner.getSubjectDN().toString() + "]没有私钥。");
    }

    @Override
    public byte[] signMessage(byte[] originalMessage) throws CryptoException
    {
        if (keyOfSigner == null || certOfSigner == null)
            throw new CryptoException(notInitializeKeyMessage);
        X509Certificate[] chain = new X509Certificate[]
        {
        certOfSigner
        };
        try
        {
            // The digest name is the text before "With", e.g. "SHA1WithRSA" gives "SHA1"; if
            // "With" is absent, substring throws and the error is wrapped as CryptoException.
            PKCS7SignedData p7Object = new PKCS7SignedData(keyOfSigner, chain, signAlgorithm.substring(0, signAlgorithm.indexOf("With")),
            windowsCertStore.getProvider().getName());
            p7Object.update(originalMessage, 0, originalMessage.length);
            return p7Object.getEncoded();
        } catch (Exception e)
        {
            throw new CryptoException(e);
        }
    }
}
