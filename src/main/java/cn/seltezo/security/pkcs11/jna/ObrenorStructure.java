package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the PKCS#11 structures; it builds the JNA field order by reflection.
 */
public class ObrenorStructure extends Structure {

	// Native field order follows declaration order; a "log" field is not part of the structure
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		// Only the concrete class's own fields are listed, so a subclass of a subclass would lose
		// its parent's fields. Reflection order is taken as declaration order.
		Field[] declaredFields = this.getClass().getDeclaredFields();// 对象要继承com.sun.jna.Structure
		List<String> list = new ArrayList<>();
		for (Field f : declaredFields) {
			if (!f.getName().equalsIgnoreCase("log")) {
				list.add(f.getName());
			}
		}
		return list;
	}
	public ObrenorStructure(Pointer p, int alignType) {
        super(p, alignType);
    }
    public ObrenorStructure() {
        super();
    }
}
