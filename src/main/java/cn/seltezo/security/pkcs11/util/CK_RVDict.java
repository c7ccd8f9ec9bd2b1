/*
 * Maps numeric PKCS#11 return values to text from a resource bundle keyed by the value written as
 * "0x" plus eight upper-case hex digits. The bundle is loaded once for the default locale and kept
 * in one static field, which setLocale replaces for every caller.
 */
package cn.seltezo.security.pkcs11.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * error code resoucebundle
 * 
 * 
 */
public class CK_RVDict {

    private static final String baseName =
            "cn.seltezo.security.pkcs11.util.CK_RV";

    private static ResourceBundle rb;

    static {
        if (rb == null) {
            rb = ResourceBundle.getBundle(baseName);
        }
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String getMessage(long rv) {
        // If the bundle has no entry for the code, getString throws MissingResourceException.
        return rb.getString(toHexString(rv));

    }

    public static String getInfo(long rv) {
        return toHexString(rv) + " " + getMessage(rv);

    }

    /**
     * Formats the low 32 bits of the return value as "0x" followed by 8 upper-case hex digits.
     */
    private static String toHexString(long rv) {
        long currentValue = rv;
        StringBuffer stringBuffer = new StringBuffer(10);
        // Example: 0x1A appends A, 1 and six 0s, then 'x' and '0', and the reverse gives
        // "0x0000001A"; bits above the low 32 are dropped.
        for (int j = 0; j < 8; j++) {
            int currentDigit = (int) currentValue & 0xF;
            stringBuffer.append(HEX_DIGITS[currentDigit]);
            currentValue >>>= 4;
        }
        stringBuffer.append('x');
        stringBuffer.append('0');
        return stringBuffer.reverse().toString();
    }

    /**
     * @see java.util.ResourceBundle#getBundle(String, Locale)
     */
    public static void setLocale(Locale locale) {
        rb = ResourceBundle.getBundle(baseName, locale);
    }
}
