package cn.seltezo.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reads DER elements one after another from a byte array.
 */
public class DerInputStream {

    private final ByteArrayInputStream in;

    private final ASN1InputStream asn1In;

    public DerInputStream(byte[] data) throws IOException {
        this.in = new ByteArrayInputStream(data);
        // The array length is the limit, so a length field that claims more than the data throws
        // instead of allocating.
        this.asn1In = new ASN1InputStream(in, data.length);
    }

    /**
     * Reads the next element, which must be a SEQUENCE, and returns its elements.
     * 
     * @param startLen expected number of elements (a size hint only)
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        // At the end of the data readObject returns null, which fails the check below with the
        // same IOException.
        ASN1Primitive obj = asn1In.readObject();
        if (!(obj instanceof ASN1Sequence)) {
            throw new IOException("Sequence tag error");
        }
        ASN1Sequence seq = (ASN1Sequence) obj;
        // An empty SEQUENCE gives an empty array.
        DerValue[] values = new DerValue[seq.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new DerValue(seq.getObjectAt(i).toASN1Primitive());
        }
        return values;
    }

    /**
     * Number of bytes not yet read.
     */
    public int available() {
        // This is 0 once every element has been read, so callers can test for trailing data.
        return in.available();
    }
}
