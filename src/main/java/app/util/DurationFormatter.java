/*
 * Turns a millisecond duration into hour and minute text built from string resources, rounding up
 * to the next whole minute.
 */
package app.util;

import android.content.Context;

import com.belrazo.mepsdk.R;

public class DurationFormatter {
    // Format a duration in milliseconds to a string.
    public static String formatDuration(Context context, long offset) {
        StringBuffer sb = new StringBuffer();

        // Anything under a minute, including zero and negative values, shows as one minute.
        if (offset < 60000) {
            return sb.append(context.getString(R.string._min, 1)).toString();
        }

        // Always true after the check above. For example, 3,660,001 ms rounds up to 3,720,000 ms,
        // which gives 1 hour with 120,000 ms left, or 2 minutes.
        if (offset >= 1000) {
            // Round up to whole minutes first so a full sixty minutes carries into the hours.
            offset = (offset % 60000 == 0) ? offset : (offset / 60000L + 1) * 60000L;
            // Hours.
            long k = offset / 3600000L;
            if (k > 0) {
                offset -= k * 3600000L;

                if (k > 1) {
                    sb.append(context.getString(R.string._hrs, k));
                } else {
                    sb.append(context.getString(R.string._hr, k));
                }
                sb.append(' ');
            }

            // Minutes, rounded up.
            k = (offset % 60000 == 0) ? (offset / 60000L) : (offset / 60000L + 1);
            if (k > 0) {
                if (k > 1)
                    sb.append(context.getString(R.string._mins, k));
                else
                    sb.append(context.getString(R.string._min, k));
            }
        }
        return sb.toString();
    }

    public static String format(Context context, long offset) {
        return formatDuration(context, offset);
    }
}
