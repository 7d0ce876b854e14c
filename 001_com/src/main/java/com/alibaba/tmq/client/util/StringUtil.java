/*
 * Blank checks for server lists and message fields. Because of trim, "  " counts as blank.
 */
package com.alibaba.tmq.client.util;

public class StringUtil {

	/** null, empty or only whitespace */
	public static boolean isBlank(String value) {
		return null == value || value.trim().isEmpty();
	}

	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}
}
