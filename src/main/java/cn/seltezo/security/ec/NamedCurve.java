package cn.seltezo.security.ec;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * Named elliptic curves.
 */
public class NamedCurve {

    /** The SM2 curve (sm2p256v1). Shared, so that keys on it compare equal by identity. */
    private static final ECParameterSpec SM2;

    static {
        // Built once when the class loads, and every call returns this same object.
        X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
        SM2 = EC5Util.convertToSpec(x9);
    }

    /**
     * The parameters of the named curve, or null when the name is not known. Only "SM2" is known.
     */
    public static ECParameterSpec getECParameterSpec(String name) {
        // The match ignores case, so "sm2" is also found. A null name gives null.
        return "SM2".equalsIgnoreCase(name) ? SM2 : null;
    }
}
