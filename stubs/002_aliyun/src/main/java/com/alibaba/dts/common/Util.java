/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.common;

/**
 * Small helpers of the SDK.
 */
public final class Util {

    private Util() {
    }

    public static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Splits an object name such as {@code db.table} (or {@code db.schema.table}) into its parts; null stays null.
     */
    public static String[] uncompressionObjectName(final String objectName) {
        return objectName == null ? null : objectName.split("\\.");
    }
}
