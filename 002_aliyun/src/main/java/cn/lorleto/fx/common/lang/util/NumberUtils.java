package cn.lorleto.fx.common.lang.util;

/**
 * Number helpers
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The text as a long, or 0 when it is null or not a whole number.
     */
    public static long toLong(final String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }
}
