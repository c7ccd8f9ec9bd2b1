/*
 * Holds the codes for the SM algorithm key type and mechanisms as public long fields with built-in
 * defaults. The constructor uses reflection to override any field whose exact name is a key in the
 * given map. Keys that name no public field, and null values, are ignored. A null map keeps every
 * default.
 */
package cn.seltezo.security.pkcs11;

import java.lang.reflect.Field;
import java.util.Map;

class ExtendSMConstants {
	// SM算法
	public long CKK_SM2                	= 0x80000004L;
	public long CKM_SM2_KEY_PAIR_GEN   	= 0x80008001L;
	public long CKM_SM2             	= 0x80008200L;
	public long CKM_SM3_SM2        	= 0x80008102L;
	public long	CKM_SM3             	= 0x80009001L;
	public long	CKM_SM1_KEY_GEN	   	    = 0x80007001L;
	public long	CKM_SM4_KEY_GEN			= 0x8000A001L;
	public long CKM_SM1_CBC          	= 0x80007200L;
    public long CKM_SM4_CBC          	= 0x8000A200L;
    public long CKM_SM1_CBC_PAD          = 0x80007201L;
    public long CKM_SM4_CBC_PAD          = 0x8000A201L;
    public long CKM_SM1_ECB_PAD          = 0x80007101L;
    public long CKM_SM1_ECB          	= 0x80007100L;
    public long CKM_SM4_ECB          	= 0x8000A100L;
    public long CKM_SM4_ECB_PAD          = 0x8000A101L;
    
	public ExtendSMConstants(Map<String, Long> extendConstants){
		if(extendConstants == null){
			return;
		}
		for (Field field : getClass().getFields()) {
			if(extendConstants.get(field.getName()) != null){
				try {
					// A failed set is only printed, and the field keeps its default.
					field.setLong(this, extendConstants.get(field.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
