/*
 * Static byte-array helpers: copying a range, printing an array, and joining the tails of two
 * arrays.
 */
package cn.seltezo.security.util;

import java.util.Arrays;

/**
 * byte array operations
 */
public class ByteUtils {

    public static byte[] subArray(byte[] t, int offset, int len) {
       byte[] result = new byte[len];
       System.arraycopy(t, offset, result, 0, len);
       return result;
    }
    
    /**
     * byte array 2 string
     */
       public static String toString(byte[] b) {
           return Arrays.toString(b);
      }
    
    /**
     * contect two array
     */
    public static byte[] contact(byte[] b1, byte[] b2) {
    	// Takes the last 32 bytes of b1, then the last 32 of b2; a 33-byte b1 loses its first
    	// byte, and an input shorter than 32 bytes makes arraycopy throw.
    	byte[] result = new byte[64];
    	System.arraycopy(b1, b1.length - 32, result, 0, 32);
    	System.arraycopy(b2, b2.length - 32, result, 32, 32);
    	return result;	 
    }
    
    
}
