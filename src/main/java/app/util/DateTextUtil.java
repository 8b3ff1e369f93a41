package app.util;

/**
 * Date texts (see DateTimeUtils).
 */
public class DateTextUtil {

    public static String formatDate(long date, boolean useShortDate) {
        return DateTimeUtils.formatDate(date, useShortDate);
    }
}
