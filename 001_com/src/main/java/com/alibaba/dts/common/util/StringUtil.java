/*
 * isEmpty treats only null or zero length as empty. isBlank also treats whitespace-only text such
 * as "  " as empty.
 */
package com.alibaba.dts.common.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
