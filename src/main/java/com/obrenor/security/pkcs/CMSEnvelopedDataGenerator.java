package com.obrenor.security.pkcs;

/**
 * The CMS EnvelopedData generator of TopBasicCrypto, under the project's name;
 * its content-encryption OIDs (DES_EDE3_CBC, AES128_CBC, ...) are TopBasicCrypto's.
 */
public class CMSEnvelopedDataGenerator extends cn.tca.TopBasicCrypto.cms.CMSEnvelopedDataGenerator {
}
