package cn.lorleto.fx.common.lang.util;

/**
 * String helpers
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Whether the text holds at least one character that is not white space.
     */
    public static boolean isNotBlank(final String text) {
        return text != null && !text.isBlank();
    }
}
