package cn.seltezo.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Writes DER elements one after another.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public void putInteger(BigInteger i) throws IOException {
        write(new ASN1Integer(i).getEncoded("DER"));
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(new DEROctetString(octets).getEncoded("DER"));
    }

    /**
     * Writes buf as the contents of one element with the given tag.
     */
    public void write(byte tag, byte[] buf) throws IOException {
        // The tag is written as a single byte, so only single-octet tags fit.
        write(tag);
        // the DER length octets, taken from an element of the same length
        byte[] tlv = new DEROctetString(buf).getEncoded("DER");
        // Skips only the one-byte OCTET STRING tag, so the length octets and buf follow tag; e.g.
        // 200 bytes give 81 C8, then the 200 bytes.
        write(tlv, 1, tlv.length - 1);
    }
}
