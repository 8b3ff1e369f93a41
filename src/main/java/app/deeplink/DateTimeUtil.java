/*
 * Rounds dates up to five-minute marks and builds localized reminder and duration labels from
 * string resources, using the device's default Calendar zone. getReminderLabel turns the sentinels
 * -1 and 0 into fixed labels and otherwise wraps formatDuration's output; the last two methods
 * forward to the first two under other names.
 */
package app.deeplink;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

    /**
     * Rounds up to the next five-minute mark and zeroes seconds and milliseconds, so 10:07:40
     * becomes 10:10:00 and 10:05:30 becomes 10:05:00.
     */
    public static Date roundToFiveMinutes(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        // Times from 23:55 onward are clamped to 23:55 instead of rolling into the next day.
        if (hour == 23 && minute >= 55) {
            cal.set(Calendar.MINUTE, 55);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        } else if (minute < 55) {
            // The last digit of the minute picks the step: tail 2 adds 3 (10:12 to 10:15), tail 7
            // adds 3 (10:07 to 10:10), and tails 0 and 5 add nothing.
            final int tail = minute % 10;
            int increments = 0;
            if (tail != 0 && tail != 5) {
                if (tail < 5) {
                    increments = 5 - tail;
                } else {
                    increments = 10 - tail;
                }
            }
            cal.add(Calendar.MINUTE, increments);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        } else {
            // Minutes 55 to 59 outside hour 23 move to the next hour's :00, so 14:55 and 14:58
            // both give 15:00.
            cal.add(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
    }

    public static String getReminderLabel(@NonNull final Resources res, long millisBefore) {
        // -1 means no reminder and 0 means at start. Any other value, including other negatives,
        // goes to formatDuration, and its result fills the x_before placeholder.
        if (millisBefore == -1L) {
            return res.getString(R.string.Never);
        } else if (millisBefore == 0L) {
            return res.getString(R.string.Meeting_start_time);
        } else {
            String durationLabel = formatDuration(res, millisBefore);
            return res.getString(R.string.x_before, durationLabel);
        }
    }

    /**
     * Splits the duration into 30-day months, weeks, days, hours and minutes by successive
     * remainders, skips zero units and joins the rest with ", ". Example: 90,060,000 ms is 1 day +
     * 1 hour + 1 minute, giving the x_day, x_hour and x_minute strings joined. Leftover seconds
     * are dropped, and anything under a minute, or negative, yields an empty string.
     */
    public static String formatDuration(@NonNull final Resources res, long duration) {
        final StringBuffer timeline = new StringBuffer();
        // a month counts as 30 days
        final int months = (int) (duration / 2592000000L);
        if (months > 0) {
            if (months == 1) {
                timeline.append(res.getString(R.string.x_month, months) + ", ");
            } else if (months > 1) {
                timeline.append(res.getString(R.string.x_months, months) + ", ");
            }
        }
        long remainder = duration % 2592000000L;
        final int weeks = (int) (remainder / 604800000L);
        if (weeks > 0) {
            if (weeks == 1) {
                timeline.append(res.getString(R.string.x_week, weeks) + ", ");
            } else {
                timeline.append(res.getString(R.string.x_weeks, weeks) + ", ");
            }
        }
        remainder = remainder % 604800000L;
        final int days = (int) (remainder / 86400000L);
        if (days > 0) {
            if (days == 1) {
                timeline.append(res.getString(R.string.x_day, days) + ", ");
            } else if (days > 1) {
                timeline.append(res.getString(R.string.x_days, days) + ", ");
            }
        }
        remainder = remainder % 86400000L;
        final int hours = (int) (remainder / 3600000L);
        if (hours > 0) {
            if (hours == 1) {
                timeline.append(res.getString(R.string.x_hour, hours) + ", ");
            } else if (hours > 1) {
                timeline.append(res.getString(R.string.x_hours, hours) + ", ");
            }
        }
        // The remainder here still includes the hours, so the modulo strips them before dividing
        // into minutes.
        final int minutes = (int) (remainder % 3600000L / 60000L);
        if (minutes > 0) {
            if (minutes == 1) {
                timeline.append(res.getString(R.string.x_minute, minutes) + ", ");
            } else if (minutes > 1) {
                timeline.append(res.getString(R.string.x_minutes, minutes) + ", ");
            }
        }
        String value = timeline.toString();
        // Removes the trailing ", " left by the last appended unit. This step is skipped when
        // nothing was appended.
        if (!TextUtils.isEmpty(value)) {
            value = value.substring(0, value.length() - 2);
        }
        return value;
    }

    /**
     * Returns 00:01:00.000 of the local day containing millis. The minute is set to 1, not 0.
     */
    public static long getDayStartMillis(final long millis) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static Date roundUpTime(final Date date) {
        return roundToFiveMinutes(date);
    }

    public static String formatRemindTime(@NonNull final Resources res, long millisBefore) {
        return getReminderLabel(res, millisBefore);
    }
}
