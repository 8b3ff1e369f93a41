package app.deeplink;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.mepsdk.R;

import core.AppContext;

/**
 * Texts and colours of presence states: 100 available, 200 busy (type "away": away), 300
 * invisible/offline, 400 out of office; and the "last active" and out-of-office times.
 */
public class PresenceUtils {

    private static final long MINUTE = 60 * 1000L;

    public static String getStatusText(int status, String type) {
        switch (status) {
            case 100:
                return AppContext.getString(R.string.Presence_Available);
            case 200:
                return TextUtils.equals(type, "away") ? AppContext.getString(R.string.Away)
                        : AppContext.getString(R.string.Presence_Busy);
            case 400:
                return AppContext.getString(R.string.Out_of_Office);
            default:
                return AppContext.getString(R.string.Presence_Invisible);
        }
    }

    public static String getPresenceText(int status, String type) {
        return getStatusText(status, type);
    }

    public static int getStatusColor(Context context, int status) {
        switch (status) {
            case 100:
                return Color.parseColor("#2E7D32");
            case 200:
                return Color.parseColor("#C62828");
            case 400:
                return Color.parseColor("#6A1B9A");
            default:
                return Color.parseColor("#757575");
        }
    }

    /**
     * "5 minutes ago"-style text of the last activity; "" when unknown.
     */
    public static String formatAccessedTime(long accessedTime) {
        if (accessedTime <= 0) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(accessedTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatLastAccess(long accessedTime) {
        return formatAccessedTime(accessedTime);
    }

    /**
     * Milliseconds until the "last active" text changes (it counts whole minutes); -1 when the
     * time is unknown.
     */
    public static long getExpiryDelay(long accessedTime) {
        if (accessedTime <= 0) {
            return -1;
        }
        long elapsed = Math.max(0, System.currentTimeMillis() - accessedTime);
        return MINUTE - elapsed % MINUTE;
    }

    public static String formatTime(long time) {
        return DateUtils.formatDateTime(AppContext.getContext(), time, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateTime(long time) {
        return DateUtils.formatDateTime(AppContext.getContext(), time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
