/*
 * Formats an epoch-millisecond timestamp as an abbreviated, locale-aware date with the year, using
 * the context held by AppContext.
 */
package app.deeplink;

import android.text.format.DateUtils;

import java.util.Calendar;

import core.AppContext;

public class DateTimeUtils {
    public static String formatDateTime(long timeInMillis) {
        // The Calendar round trip returns the same millis it was given, so the value passed to
        // DateUtils equals timeInMillis.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return DateUtils.formatDateTime(
            AppContext.getInstance().getContext(),
            cal.getTimeInMillis(),
            DateUtils.FORMAT_ABBREV_ALL |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR);
    }
}
