package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.net.InetAddress;

/**
 * Stand-in for the tracing core's string and host helpers.
 */
public class EagleEyeCoreUtils {
    private static volatile String localAddress;

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /** Trimmed text, or null for null or blank text. */
    public static String trim(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String getLocalAddress() {
        if (localAddress == null) {
            try {
                localAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                localAddress = "127.0.0.1";
            }
        }
        return localAddress;
    }
}
