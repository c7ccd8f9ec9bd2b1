/*
 * Checked exception, carrying only a message, for a lookup that found no match.
 */
package com.obrenor.util;

/**
 * 未找到匹配项
 */
public class NoMatchingException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoMatchingException(String message) {
		super(message);
	}
}
