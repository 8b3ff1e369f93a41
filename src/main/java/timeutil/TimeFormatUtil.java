package timeutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a duration in milliseconds with a date pattern such as "mm:ss".
 */
public class TimeFormatUtil {

    public static String format(long durationMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(durationMillis));
    }
}
