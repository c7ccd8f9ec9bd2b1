/*
 * Maps algorithm OIDs to JCA-style names and stores, per instance, the OID and any DER-encoded
 * parameters. Instances come from two places: get accepts only OIDs in the fixed name table and
 * never carries parameters, while parse decodes an encoded AlgorithmIdentifier and keeps any OID.
 * The static table is filled once at class load and is only read afterwards. toString looks the
 * OID up there and falls back to the dotted form.
 */
package cn.seltezo.security.x509;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import cn.seltezo.security.util.DerValue;

/**
 * An algorithm identifier: an OID with optional parameters. toString gives the JCA name of the
 * algorithm.
 */
public class AlgorithmId {

    public static final ASN1ObjectIdentifier SHA_oid = new ASN1ObjectIdentifier("1.3.14.3.2.26");
    public static final ASN1ObjectIdentifier SM3_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    public static final ASN1ObjectIdentifier SM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
    public static final ASN1ObjectIdentifier SM3withSM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    public static final ASN1ObjectIdentifier RSAEncryption_oid = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");

    /**
     * ASN1ObjectIdentifier compares by OID value, so a freshly parsed OID finds its entry here.
     */
    private static final Map<ASN1ObjectIdentifier, String> names = new HashMap<ASN1ObjectIdentifier, String>();

    static {
        names.put(new ASN1ObjectIdentifier("1.2.840.113549.2.5"), "MD5");
        names.put(SHA_oid, "SHA-1");
        names.put(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.4"), "SHA-224");
        names.put(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"), "SHA-256");
        names.put(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2"), "SHA-384");
        names.put(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3"), "SHA-512");
        names.put(SM3_oid, "SM3");
        names.put(SM2_oid, "SM2");
        names.put(SM3withSM2_oid, "SM3withSM2");
        names.put(RSAEncryption_oid, "RSA");
    }

    private final ASN1ObjectIdentifier oid;

    /**
     * Null stands both for absent parameters and for an ASN.1 NULL parameter, so callers cannot
     * tell the two apart.
     */
    private final byte[] encodedParams;

    private AlgorithmId(ASN1ObjectIdentifier oid, byte[] encodedParams) {
        this.oid = oid;
        this.encodedParams = encodedParams;
    }

    /**
     * The algorithm with the given dotted OID.
     */
    public static AlgorithmId get(String oidString) throws NoSuchAlgorithmException {
        ASN1ObjectIdentifier oid;
        try {
            oid = new ASN1ObjectIdentifier(oidString);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException("Not an OID: " + oidString);
        }
        // An OID that parses but is not in the table fails here, whereas parse would keep it.
        if (!names.containsKey(oid)) {
            throw new NoSuchAlgorithmException("Unknown algorithm OID: " + oidString);
        }
        return new AlgorithmId(oid, null);
    }

    /**
     * Reads an AlgorithmIdentifier; an ASN.1 NULL parameter counts as no parameters.
     */
    public static AlgorithmId parse(DerValue val) throws IOException {
        AlgorithmIdentifier algId;
        try {
            algId = AlgorithmIdentifier.getInstance(val.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid AlgorithmIdentifier: " + e.getMessage());
        }
        ASN1Encodable params = algId.getParameters();
        byte[] encodedParams = null;
        // For example, SHA-1 with an explicit NULL parameter and SHA-1 with the parameter left out
        // both end with encodedParams null.
        if (params != null && !DERNull.INSTANCE.equals(params)) {
            encodedParams = params.toASN1Primitive().getEncoded("DER");
        }
        return new AlgorithmId(algId.getAlgorithm(), encodedParams);
    }

    public ASN1ObjectIdentifier getOID() {
        return oid;
    }

    /**
     * The DER encoded parameters, or null when there are none.
     */
    public byte[] getEncodedParams() throws IOException {
        // Returns a copy, so changes the caller makes do not reach the stored encoding.
        return encodedParams == null ? null : encodedParams.clone();
    }

    /**
     * The algorithm name (e.g. "SHA-1", "SM3"), or the dotted OID when the name is not known.
     */
    public String toString() {
        String name = names.get(oid);
        // An unlisted OID read by parse, such as 1.2.3, prints as "1.2.3".
        return name == null ? oid.getId() : name;
    }
}
