/*
 * Null-safe emptiness check for strings; whitespace counts as content.
 */
package com.alibaba.dts.shade.com.ali.dpath.util;

public class StringUtil {

    public static Boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
