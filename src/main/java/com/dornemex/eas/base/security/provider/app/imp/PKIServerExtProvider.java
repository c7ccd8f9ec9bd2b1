/*
 * Declares server-side operations on java.security Certificate objects: building one from bytes,
 * checking it, verifying signatures against it, and encrypting or decrypting messages.
 */
package com.dornemex.eas.base.security.provider.app.imp;

import java.security.cert.Certificate;

public abstract interface PKIServerExtProvider
{
  public abstract byte[] exportCertificate(byte[] data)
    throws Exception;

  public abstract Certificate transCert(byte[] certData);

  public abstract int verifyCert(Certificate cert);

  /**
   * Only this method and exportCertificate declare throws Exception.
   */
  public abstract int verify(byte[] data, byte[] signature, Certificate cert)
    throws Exception;

  public abstract byte[] MessageEncrypt(Certificate cert, byte[] data);

  public abstract byte[] MessageDecrypt(String keyID, String userID, String password, byte[] encryptedData);
}
