package cn.seltezo.security.ec;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

/**
 * Encoding of EC domain parameters and points.
 */
public class ECParameters {

    /**
     * DER encoding of the parameters: the curve OID for the SM2 curve, explicit parameters for any
     * other curve.
     */
    public static byte[] encodeParameters(ECParameterSpec spec) {
        // Only the shared NamedCurve instance is sent as the SM2 OID. The test is by identity, so
        // an equal spec built elsewhere is encoded with explicit parameters.
        try {
            if (spec == NamedCurve.getECParameterSpec("SM2")) {
                return GMObjectIdentifiers.sm2p256v1.getEncoded("DER");
            }
            ECCurve curve = EC5Util.convertCurve(spec.getCurve());
            // The generator is encoded uncompressed (the false flag). getSeed is null for a curve
            // built without a seed.
            X9ECParameters x9 = new X9ECParameters(curve, new X9ECPoint(EC5Util.convertPoint(curve, spec.getGenerator()), false),
                    spec.getOrder(), java.math.BigInteger.valueOf(spec.getCofactor()), spec.getCurve().getSeed());
            return new X962Parameters(x9).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot encode EC parameters", e);
        }
    }

    /**
     * Decodes a point on the curve. Accepted forms: an uncompressed or compressed point
     * (04|X|Y, 02|X, 03|X), the same wrapped in a DER OCTET STRING, or the bare X|Y.
     */
    public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        ECCurve c = EC5Util.convertCurve(curve);
        // Field size in bytes, rounded up. A 256-bit field gives 32, so the raw forms are 64
        // (X|Y), 65 (04|X|Y) and 33 (02 or 03|X) bytes.
        int fieldSize = (c.getFieldSize() + 7) / 8;
        try {
            byte[] enc = data;
            // Any other length is parsed as DER. A null data also fails here and comes out as an
            // IOException.
            if (enc.length != 2 * fieldSize && enc.length != 2 * fieldSize + 1 && enc.length != fieldSize + 1) {
                enc = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(enc)).getOctets();
            }
            // The bare X|Y gets the 04 prefix so that it decodes as an uncompressed point.
            if (enc.length == 2 * fieldSize) {
                byte[] point = new byte[enc.length + 1];
                point[0] = 0x04;
                System.arraycopy(enc, 0, point, 1, enc.length);
                enc = point;
            }
            // Parse errors and off-curve points arrive from BouncyCastle as runtime exceptions,
            // and callers get an IOException instead.
            return EC5Util.convertPoint(c.decodePoint(enc));
        } catch (RuntimeException e) {
            throw new IOException("Invalid EC point: " + e.getMessage(), e);
        }
    }
}
