/*
 * Defines the contract a recipient-side key unwrapper follows: first say whether a recipient entry
 * applies, then recover the content key.
 */
package com.obrenor.cms;

import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.RecipientId;

import java.security.Key;

public interface CMSEnvelopedAsymmetricDecryptor
{

       boolean interested(RecipientId rid,AlgorithmIdentifier keyEncAlg);

	   Key decrypt(byte[] encryptedContentKey,String contentEncAlg);
}
