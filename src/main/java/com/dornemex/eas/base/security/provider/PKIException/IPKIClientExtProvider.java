/*
 * Declares client signing, keyed by key and user IDs, and certificate export; both may throw.
 */
package com.dornemex.eas.base.security.provider.PKIException;

public interface IPKIClientExtProvider {	
	public byte[] sign(byte[] data, String keyID, byte[] userID)
    throws Exception;

	public byte[] exportCertificate()
  throws Exception;	
}
