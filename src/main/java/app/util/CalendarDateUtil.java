/*
 * Converts between epoch milliseconds and a year-month-day text form with a hyphen between each
 * part, using the device's default calendar and time zone. formatDate and parseDate are inverses
 * at day precision: formatting drops the time of day, and parsing yields midnight of that day.
 */
package app.util;

import android.provider.CalendarContract.Calendars;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date Util
 */
public class CalendarDateUtil {

    /**
     * Projection of the Calendars provider columns: row id, owning account name and display name,
     * in that order, so cursor index 0 is the id.
     */
    public static final String[] COLUMNS = new String[] {Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_DISPLAY_NAME};
    private static final String TAG = CalendarDateUtil.class.getSimpleName();

    private static long counter = 1;

    /**
     * Each part is read from a default-zone Calendar, so the same instant can give different days
     * on devices in different zones.
     */
    public static String formatDate(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);

        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, so index 2 becomes 3, which the next line pads to "03".
        int month = c.get(Calendar.MONTH) + 1;
        String monthStr = month < 10 ? "0" + month : month + "";
        int day = c.get(Calendar.DAY_OF_MONTH);

        String dayStr = day < 10 ? "0" + day : day + "";

        // Locale.US keeps the year digits ASCII whatever the device locale is.
        String date = String.format(Locale.US, "%d-%s-%s", year, monthStr, dayStr);

        return date;
    }

    /**
     * The input needs at least three hyphen-separated numeric parts: fewer throws
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    public static Date parseDate(String date) {
        Calendar c = Calendar.getInstance();

        String[] strs = date.split("-");

        // The month is shifted back to zero-based, and the time of day is set to 00:00:00 in the
        // default zone; a lenient Calendar rolls an out-of-range day or month into the next period
        // instead of rejecting it.
        c.set(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]) -1, Integer.parseInt(strs[2]), 0, 0, 0);
        // set(y, m, d, h, min, s) leaves milliseconds from getInstance() untouched, so they are
        // cleared here to get an exact midnight.
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    private CalendarDateUtil() {}

}
