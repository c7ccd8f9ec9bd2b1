/*
 * ASN.1 value for a logotype image type that encodes as a bare INTEGER, picked by the constructor
 * flag from two shared constants.
 */
package cn.seltezo.security.x509.extension.logotype;

import cn.tca.TopBasicCrypto.asn1.ASN1Encodable;
import cn.tca.TopBasicCrypto.asn1.DERInteger;
import cn.tca.TopBasicCrypto.asn1.DERObject;

/**
 * 
 * logotype图像类型：灰度（0）或彩色（1）。
 * 
 */
public class LogoTypeImageType extends ASN1Encodable {
    DERInteger type;
    public final static DERInteger grayScale = new DERInteger(0);
    public final static DERInteger color = new DERInteger(1);

    public LogoTypeImageType(boolean colorB) {
        this.type = colorB ? color : grayScale;
    }

    @Override
    public DERObject toASN1Object() {
        return type;
    }

}
