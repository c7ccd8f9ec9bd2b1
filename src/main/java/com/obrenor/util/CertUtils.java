package com.obrenor.util;

import cn.tca.TopBasicCrypto.asn1.ASN1Object;
import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.DERIA5String;
import cn.tca.TopBasicCrypto.asn1.DERObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.DERString;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.x509.CRLDistPoint;
import cn.tca.TopBasicCrypto.asn1.x509.DistributionPoint;
import cn.tca.TopBasicCrypto.asn1.x509.DistributionPointName;
import cn.tca.TopBasicCrypto.asn1.x509.GeneralName;
import cn.tca.TopBasicCrypto.asn1.x509.GeneralNames;
import cn.tca.TopBasicCrypto.asn1.x509.X509Extensions;
import cn.tca.TopBasicCrypto.asn1.x509.X509Name;
import cn.tca.TopBasicCrypto.util.encoders.Base64;
import cn.tca.TopBasicCrypto.util.encoders.Hex;
import cn.tca.TopBasicCrypto.x509.extension.X509ExtensionUtil;

import com.obrenor.cert.CertNames;
import com.obrenor.cert.Names;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate helpers: DN strings and their attributes, serial number forms, extensions.
 */
public class CertUtils {

	/**
	 * @return the name as "C=CN,O=...,CN=...", in encoded order, e-mail written as "E="
	 */
	public static String getX509NameString(X500Principal principal) {
		// Built from the encoded form, so attribute order follows the encoding.
		return toX509Name(principal.getEncoded()).toString();
	}

	/**
	 * Parses a DN string such as {@link #getX509NameString} gives.
	 * 
	 * @param symbols the attribute keys of the result by OID; null for the usual ones ("CN", "E", ...)
	 */
	public static Names parseDistinguishName(String dn, Hashtable symbols) {
		return parse(dn, symbols, new Names());
	}

	/**
	 * As {@link #parseDistinguishName}, for a certificate's subject or issuer DN.
	 */
	public static CertNames parseCertDistinguishName(String dn, Hashtable symbols) {
		// The cast holds because parse returns the object passed in.
		return (CertNames) parse(dn, symbols, new CertNames());
	}

	private static Names parse(String dn, Hashtable symbols, Names names) {
		X509Name name = new X509Name(dn);
		Vector oids = name.getOIDs();
		Vector values = name.getValues();
		Hashtable keys = symbols == null ? X509Name.DefaultSymbols : symbols;
		for (int i = 0; i < oids.size(); i++) {
			DERObjectIdentifier oid = (DERObjectIdentifier) oids.elementAt(i);
			// Attributes without a symbol are keyed by their dotted OID.
			String key = (String) keys.get(oid);
			names.addItem(key == null ? oid.getId() : key, (String) values.elementAt(i));
		}
		return names;
	}

	/**
	 * @param hexSerial a serial number in hex
	 * @return the serial as Internet Explorer shows it: lower-case byte pairs separated by spaces
	 */
	public static String getIEValidSerialNumber(String hexSerial) {
		// "1A2B3" becomes "01A2B3", then "01 a2 b3".
		String hex = getICAValidSerialNumber(hexSerial).toLowerCase();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	/**
	 * @param hexSerial a serial number in hex, in any form (also one this method returned)
	 * @return the serial as upper-case hex of whole bytes, without separators
	 */
	public static String getICAValidSerialNumber(String hexSerial) {
		// Separators and any non-hex characters are stripped, so "01 a2 b3" gives "01A2B3"; odd
		// lengths gain a leading zero.
		String hex = hexSerial.replaceAll("[^0-9a-fA-F]", "").toUpperCase();
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	/**
	 * @return the first URL of the certificate's CRL distribution points, or null if it has none
	 */
	public static String getCRLDistributionPointURL(X509Certificate cert) throws IOException {
		// The JDK returns the extension value still wrapped in an OCTET STRING; fromExtensionValue
		// unwraps it.
		byte[] ext = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		if (ext == null) {
			return null;
		}
		DistributionPoint[] points = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext))
				.getDistributionPoints();
		for (int i = 0; i < points.length; i++) {
			DistributionPointName dpName = points[i].getDistributionPoint();
			// Relative names and points without a name are skipped; only full names can hold a
			// URL.
			if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			GeneralName[] names = GeneralNames.getInstance(dpName.getName()).getNames();
			for (int j = 0; j < names.length; j++) {
				// The first URI found wins; other general name kinds, such as directory names, are
				// ignored.
				if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
					return DERIA5String.getInstance(names[j].getName()).getString();
				}
			}
		}
		return null;
	}

	public static IssuerAndSerialNumber getIssuerAndSerialNumber(X509Certificate cert) {
		return new IssuerAndSerialNumber(toX509Name(cert.getIssuerX500Principal().getEncoded()),
				cert.getSerialNumber());
	}

	/**
	 * @return the certificate's SHA-1 thumbprint in upper-case hex
	 */
	public static String getCertID(X509Certificate cert) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// SHA-1 over the DER encoding gives 40 upper-case hex characters.
			return new String(Hex.encode(md.digest(cert.getEncoded()))).toUpperCase();
		} catch (Exception e) {
			// SHA-1 is always present in the JDK, so failures here are unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the content of the extension's value (the octets of an OCTET STRING, the text of a
	 *         string), or null if the certificate has no such extension
	 */
	public static byte[] getExtensionValue(X509Certificate cert, String oid) {
		byte[] ext = cert.getExtensionValue(oid);
		if (ext == null) {
			return null;
		}
		// Unwraps the outer OCTET STRING the JDK adds.
		byte[] value = ASN1OctetString.getInstance(toASN1(ext)).getOctets();
		ASN1Object inner;
		try {
			inner = ASN1Object.fromByteArray(value);
		} catch (IOException e) {
			// Content that is not DER is returned as raw octets.
			return value;
		}
		if (inner instanceof ASN1OctetString) {
			return ((ASN1OctetString) inner).getOctets();
		}
		if (inner instanceof DERString) {
			// String text is converted with the platform charset.
			return ((DERString) inner).getString().getBytes();
		}
		return value;
	}

	public static X509Certificate getX509CertificateFromBase64(String base64Cert) throws CertificateException {
		try {
			return com.obrenor.cert.X509Certificate.getInstance(Base64.decode(base64Cert));
		} catch (RuntimeException e) {
			// Decoding and parsing errors surface as the declared checked exception.
			throw new CertificateException(e.toString());
		}
	}

	public static boolean isOnValidPeriod(X509Certificate cert) {
		try {
			// Checks against the current time; expired and not-yet-valid both yield false.
			cert.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	private static X509Name toX509Name(byte[] encoded) {
		return new X509Name(ASN1Sequence.getInstance(toASN1(encoded)));
	}

	private static ASN1Object toASN1(byte[] encoded) {
		try {
			return ASN1Object.fromByteArray(encoded);
		} catch (IOException e) {
			// Malformed input becomes an unchecked exception.
			throw new IllegalArgumentException(e.toString());
		}
	}
}
