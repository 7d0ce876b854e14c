package cn.lorleto.fx.common.lang.util;

import java.util.regex.Pattern;

/**
 * Regular-expression helpers
 */
public final class RegExUtils {

    private RegExUtils() {
    }

    /**
     * Whether the regular expression finds a match in the text; a null text or expression finds none.
     */
    public static boolean findMatch(final String text, final String regex) {
        return text != null && regex != null && Pattern.compile(regex).matcher(text).find();
    }
}
