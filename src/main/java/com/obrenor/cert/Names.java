package com.obrenor.cert;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Attributes of a distinguished name: each attribute key ("CN", "OU", "E", ...) with its values in
 * the order they appear.
 */
public class Names extends Hashtable<String, Vector<String>> {
	private static final long serialVersionUID = 1L;

	public void addItem(String key, String value) {
		Vector<String> values = get(key);
		if (values == null) {
			values = new Vector<String>();
			put(key, values);
		}
		// Values keep their insertion order, and duplicate values are kept.
		values.add(value);
	}

	/**
	 * @return the first value of the attribute, or null when the name has none
	 */
	public String getItem(String key) {
		Vector<String> values = get(key);
		// Every Vector stored by addItem holds at least one value.
		return values == null ? null : values.elementAt(0);
	}

	public Vector<String> getItems(String key) {
		// Returns the stored Vector itself, so changes to it show in this map; null when absent.
		return get(key);
	}
}
