/*
 * Wraps one parsed ASN.1 primitive and exposes it either as a typed value or re-encoded as DER.
 * Each typed getter first checks the primitive's class and throws IOException on a mismatch, so a
 * wrong tag reaches the caller as an I/O error.
 */
package cn.seltezo.security.util;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * One DER encoded element, read by DerInputStream.
 */
public class DerValue {

    public static final byte tag_Sequence = 0x30;

    private final ASN1Primitive value;

    DerValue(ASN1Primitive value) {
        this.value = value;
    }

    /**
     * The INTEGER read as an unsigned magnitude.
     */
    public BigInteger getPositiveBigInteger() throws IOException {
        if (!(value instanceof ASN1Integer)) {
            throw new IOException("DerValue is not an INTEGER");
        }
        // getPositiveValue reads the content octets as unsigned, so a single 0xFF octet gives 255,
        // not -1.
        return ((ASN1Integer) value).getPositiveValue();
    }

    public byte[] getOctetString() throws IOException {
        if (!(value instanceof ASN1OctetString)) {
            throw new IOException("DerValue is not an OCTET STRING");
        }
        return ((ASN1OctetString) value).getOctets();
    }

    /**
     * The DER encoding of this element.
     */
    public byte[] toByteArray() throws IOException {
        return value.getEncoded("DER");
    }
}
