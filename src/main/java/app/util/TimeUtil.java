package app.util;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Small time comparisons.
 */
public class TimeUtil {

    public static boolean isToday(long time) {
        return DateUtils.isToday(time);
    }

    /**
     * Same minute (meet times are edited to the minute); two nulls count as the same.
     */
    public static boolean isSameTime(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getTime() / 60000L == b.getTime() / 60000L;
    }

    public static boolean isSameTime(Date a, long b) {
        return a != null && a.getTime() / 60000L == b / 60000L;
    }
}
