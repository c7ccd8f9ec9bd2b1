/*
 * Key-type and mechanism codes for the SSF33, SM1, SM2, SM3 and SM4 families. Every value is above
 * Integer.MAX_VALUE (2147483647), so each is a long literal.
 */
package cn.seltezo.security.pkcs11.jna;

public interface StandardSMConstants {
	/**
	 * Key types are consecutive, from CKK_SSF33 at 2147483650 up to CKK_SM4 at 2147483654.
	 */
	public static final long CKK_SSF33 = 2147483650L;
	  public static final long CKK_SM1 = 2147483651L;
	  public static final long CKK_SM2 = 2147483652L;
	  public static final long CKK_SM3 = 2147483653L;
	  public static final long CKK_SM4 = 2147483654L;
	  
	  /**
	   * Mechanism families start 4096 apart: 2147508224, 2147512320, 2147516416, 2147520512 and
	   * 2147524608 for SSF33, SM1, SM2, SM3 and SM4. Key generation is the family start plus 1.
	   */
	  public static final long CKM_SSF33 = 2147508224L;
	  
	  public static final long CKM_SSF33_KEY_GEN = 2147508225L;
	  /**
	   * Modes step by 256 from the family start, with ECB at +256 and CBC at +512, and the padded
	   * form is one more; e.g. CKM_SM1_CBC_PAD is 2147512320 + 512 + 1 = 2147512833.
	   */
	  public static final long CKM_SSF33_ECB = 2147508480L;
	  
	  public static final long CKM_SSF33_ECB_PAD = 2147508481L;
	  
	  public static final long CKM_SSF33_CBC = 2147508736L;
	  
	  public static final long CKM_SSF33_CBC_PAD = 2147508737L;
	  
	  public static final long standardSM1Base = 2147512320L;
	  
	  public static final long CKM_SM1_KEY_GEN = 2147512321L;
	  public static final long CKM_SM1_ECB = 2147512576L;
	  
	  public static final long CKM_SM1_ECB_PAD = 2147512577L;
	  
	  public static final long CKM_SM1_CBC = 2147512832L;
	  
	  public static final long CKM_SM1_CBC_PAD = 2147512833L;
	  
	  public static final long standardSM2Base = 2147516416L;
	  
	  public static final long CKM_SM2_KEY_PAIR_GEN = 2147516417L;
	  

	  /**
	   * From +256 the SM2 codes step by 256, and the DER form adds 1. The SM3_SM2 step also has Z
	   * at +2 and Z_DER at +3.
	   */
	  public static final long CKM_SM3_SM2 = 2147516672L;
	  
	  public static final long CKM_SM3_SM2_DER = 2147516673L;
	  
	  public static final long CKM_SM3_SM2_Z = 2147516674L;
	  
	  public static final long CKM_SM3_SM2_Z_DER = 2147516675L;
	  
	  public static final long CKM_SM2 = 2147516928L;
	  
	  public static final long CKM_SM2_DER = 2147516929L;
	  

	  public static final long CKM_SM2_SHA1 = 2147517184L;
	  

	  public static final long CKM_SM2_SHA1_DER = 2147517185L;
	  

	  public static final long CKM_SM2_SHA256 = 2147517440L;
	  

	  public static final long CKM_SM2_SHA256_DER = 2147517441L;
	  

	  public static final long standardSM3Base = 2147520512L;
	  
	  public static final long CKM_SM3 = 2147520513L;
	  
	  public static final long CKM_SM4 = 2147524608L;
	  
	  public static final long CKM_SM4_KEY_GEN = 2147524609L;
	  
	  public static final long CKM_SM4_ECB = 2147524864L;
	  
	  public static final long CKM_SM4_ECB_PAD = 2147524865L;
	  
	  public static final long CKM_SM4_CBC = 2147525120L;
	  
	  public static final long CKM_SM4_CBC_PAD = 2147525121L;
}
