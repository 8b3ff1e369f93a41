package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.signing.OfficeHour;

/**
 * Office-hours dates: "HH:mm" times and "yyyy-MM-dd" dates in the organisation's time zone.
 */
public class DateUtils2 {

    /**
     * Today's weekday in the zone as an office-hour day index (0 = Sunday).
     */
    public static int getDayOfWeek(TimeZone timeZone) {
        return Calendar.getInstance(timeZone).get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Today at the given "HH:mm" time in the zone.
     */
    public static Calendar parseTime(String time, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (time != null) {
            String[] parts = time.trim().split(":");
            try {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                c.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            } catch (NumberFormatException e) {
                // keep the current time
            }
        }
        return c;
    }

    /**
     * Start of the given "yyyy-MM-dd" day in the zone (today when it cannot be parsed).
     */
    public static Calendar parseDate(String date, TimeZone timeZone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(timeZone);
        Calendar c = Calendar.getInstance(timeZone);
        try {
            if (date != null) {
                Date d = f.parse(date);
                if (d != null) {
                    c.setTime(d);
                }
            }
        } catch (ParseException e) {
            // today
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Whole days from the day of {@code from} to the day of {@code to} (negative when to is earlier).
     */
    public static long daysBetween(Calendar from, Calendar to) {
        Calendar a = (Calendar) from.clone();
        Calendar b = (Calendar) to.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        long diff = b.getTimeInMillis() - a.getTimeInMillis() + (b.get(Calendar.DST_OFFSET) - a.get(Calendar.DST_OFFSET));
        return TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Whether the calendar day is the office-hour entry's weekday (its day index 0 = Sunday).
     */
    public static boolean isDayOfWeek(Calendar calendar, OfficeHour item) {
        return calendar.get(Calendar.DAY_OF_WEEK) == Integer.valueOf(item.getDayIndex()) + 1;
    }
}
