package cn.lorleto.fx.common.lang.util;

/**
 * Date helpers
 */
public final class DateUtils {

    /** Seconds since 1970 stay below this until the year 5138; milliseconds pass it from 1973 on. */
    private static final long MAX_SECOND_TIMESTAMP = 99_999_999_999L;

    private DateUtils() {
    }

    /**
     * Whether the timestamp counts milliseconds (and not seconds) since 1970.
     */
    public static boolean isMsTimestamp(final Long timestamp) {
        return timestamp != null && timestamp > MAX_SECOND_TIMESTAMP;
    }
}
