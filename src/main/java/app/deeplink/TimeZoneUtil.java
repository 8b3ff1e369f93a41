/*
 * Maps arbitrary time zone ids onto a fixed list loaded once from the time_zone_data.json asset,
 * and formats instants shifted from one zone's wall clock to another's. getTimeZoneId drives the
 * lookup and lazily fills the two static lists through loadZones; getDefaultTimeZoneId and
 * resolveZoneIdAsync build on it. The format helpers apply a raw-offset-plus-one-hour daylight
 * shift and then let DateUtils render the result.
 */
package app.deeplink;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.util.DateUtil;

import calendar.presenter.TimeZoneInfo;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.AppExecutors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {

    /**
     * loadZones fills both lists together and in the same order. zoneIds holds each info's name
     * for contains checks.
     */
    private static ArrayList<String> zoneIds = new ArrayList<>();
    private static ArrayList<TimeZoneInfo> zoneInfos = new ArrayList<>();

    /**
     * Tries three matches in order. First the exact id, then a known id containing the input's
     * last "/" segment (so "US/Pacific" resolves to the first listed id containing "Pacific"),
     * then the first listed zone with identical rules. Returns "" when none match.
     */
    public static String getTimeZoneId(String timeZone) {
        loadZones();

        if (zoneIds.contains(timeZone)) {
            return timeZone;
        }
        for (String zoneId : zoneIds) {
            // The split depends only on the input, so every iteration tests the same segment
            // against a different known id.
            String[] segments = timeZone.split("/");
            if (segments.length > 0) {
                String location = segments[segments.length - 1];
                if (zoneId.contains(location)) {
                    return zoneId;
                }
            }
        }

        // TimeZone.getTimeZone falls back to GMT for unrecognized ids, so an unknown input can
        // match the first listed zone whose rules equal GMT.
        final TimeZone specifiedZone = TimeZone.getTimeZone(timeZone);
        for (TimeZoneInfo info : zoneInfos) {
            if (specifiedZone.hasSameRules(info.getTimeZone())) {
                return info.getName();
            }
        }

        return "";
    }

    /**
     * Moves timeMillis by the difference in raw offsets, then by one hour when exactly one zone is
     * in daylight time at the shifted instant. Example: from UTC to a zone at raw -8 h subtracts 8
     * hours; if only the target is in daylight time, one hour is added back, for 7 hours net. If
     * either zone is null, the time is formatted unshifted. The output shows the date only.
     */
    private static String formatAdjustedTime(Context context, long timeMillis, TimeZone fromZone, TimeZone toZone) {
        if (fromZone != null && toZone != null) {
            timeMillis -= (long) (fromZone.getRawOffset() - toZone.getRawOffset());
            if (!fromZone.inDaylightTime(new Date(timeMillis)) && toZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis += 3600000L;
            } else if (fromZone.inDaylightTime(new Date(timeMillis)) && !toZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis -= 3600000L;
            }
        }
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Applies the same shift and date-only format as formatAdjustedTime.
     */
    public static String formatTimeInZone(Context context, long timeMillis, TimeZone fromZone, TimeZone toZone) {
        if (fromZone != null && toZone != null) {
            timeMillis -= (long) (fromZone.getRawOffset() - toZone.getRawOffset());
            if (!fromZone.inDaylightTime(new Date(timeMillis)) && toZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis += 3600000L;
            } else if (fromZone.inDaylightTime(new Date(timeMillis)) && !toZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis -= 3600000L;
            }
        }
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Applies the same shift, but the output also shows the time of day, using UiUtils' time
     * format flags for the context.
     */
    public static String formatDateTimeWithFlags(Context context, long timeMillis, TimeZone fromZone, TimeZone toZone) {
        if (fromZone != null && toZone != null) {
            timeMillis -= (long) (fromZone.getRawOffset() - toZone.getRawOffset());
            if (!fromZone.inDaylightTime(new Date(timeMillis)) && toZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis += 3600000L;
            } else if (fromZone.inDaylightTime(new Date(timeMillis)) && !toZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis -= 3600000L;
            }
        }
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | UiUtils.getTimeFormatFlags(context));
    }

    /**
     * Falls back from the device zone to the binder info's timezone, and finally to
     * America/Los_Angeles, so the result is never empty.
     */
    public static String getDefaultTimeZoneId() {
        String zoneId = getTimeZoneId(TimeZone.getDefault().getID());
        if (TextUtils.isEmpty(zoneId)) {
            String binderZoneId = ProfileInteractorImpl.getInstance().getBinderInfo().getTimezone();
            if (binderZoneId != null && !TextUtils.isEmpty(binderZoneId)) {
                zoneId = getTimeZoneId(binderZoneId);
            }
        }
        if (TextUtils.isEmpty(zoneId)) {
            zoneId = "America/Los_Angeles";
        }
        return zoneId;
    }

    /**
     * Uses the English long daylight name while the zone is currently in daylight time, and its
     * standard English name otherwise. An unknown name resolves to GMT through
     * TimeZone.getTimeZone.
     */
    public static void fillTimeZoneInfo(TimeZoneInfo info) {
        TimeZone timeZone = TimeZone.getTimeZone(info.getName());
        info.setTimeZone(timeZone);
        if (timeZone.inDaylightTime(GregorianCalendar.getInstance().getTime())) {
            info.setDisplay(timeZone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH));
        } else {
            info.setDisplay(timeZone.getDisplayName(Locale.ENGLISH));
        }
        info.setZoneId(DateUtil.formatTimeZoneOffset(timeZone));
    }

    public static TimeZoneInfo createTimeZoneInfo(String name) {
        final TimeZoneInfo info = new TimeZoneInfo();
        info.setName(name);
        fillTimeZoneInfo(info);
        return info;
    }

    /**
     * Synchronized and guarded by the empty check, so concurrent first callers parse the asset
     * only once. Each entry's TimeZone and display fields are filled before it is added to the
     * lists.
     */
    private static synchronized void loadZones() {
        if (zoneIds.isEmpty()) {
            final String json = AssetReader.readAsset(AppContext.getContext(), "time_zone_data.json");
            final JsonParser parser = new JsonParser();
            final JsonArray cards = parser.parse(json).getAsJsonArray();
            final Gson mapper = new Gson();
            for (final JsonElement card : cards) {
                final TimeZoneInfo info = mapper.fromJson(card, TimeZoneInfo.class);
                fillTimeZoneInfo(info);
                zoneIds.add(info.getName());
                zoneInfos.add(info);
            }
        }
    }

    /**
     * Compares date-only strings, so it reports whether both zones fall on the same calendar date,
     * not the same clock time.
     */
    public static boolean isSameLocalTime(Context context, long timeMillis, TimeZone sourceZone, TimeZone zoneA, TimeZone zoneB) {
        String timeA = formatAdjustedTime(context, timeMillis, sourceZone, zoneA);
        String timeB = formatAdjustedTime(context, timeMillis, sourceZone, zoneB);
        return TextUtils.equals(timeA, timeB);
    }

    /**
     * Runs the lookup on the disk I/O executor, since it may parse the asset on first use, and
     * posts the result to the main thread. The callback must be non-null.
     */
    public static void resolveZoneIdAsync(String zoneId, Callback<String> callback) {
        AppExecutors.diskIO().execute(() -> resolveAndDeliver(zoneId, callback));
    }

    private static void resolveAndDeliver(String zoneId, Callback callback) {
        final String resolved = getTimeZoneId(zoneId);
        AppExecutors.mainHandler().post(() -> deliverResult(callback, resolved));
    }

    private static void deliverResult(Callback callback, String result) {
        callback.onCompleted(result);
    }

    // The helpers above under the names callers use.

    public static String normalizeTimeZoneId(String timeZone) {
        return getTimeZoneId(timeZone);
    }

    public static TimeZoneInfo getTimeZoneInfo(String name) {
        return createTimeZoneInfo(name);
    }

    public static boolean isSameLocalDay(Context context, long timeMillis, TimeZone sourceZone, TimeZone zoneA, TimeZone zoneB) {
        return isSameLocalTime(context, timeMillis, sourceZone, zoneA, zoneB);
    }

    public static String formatDateTime(Context context, long timeMillis, TimeZone fromZone, TimeZone toZone) {
        return formatDateTimeWithFlags(context, timeMillis, fromZone, toZone);
    }

    public static String formatDate(Context context, long timeMillis, TimeZone fromZone, TimeZone toZone) {
        return formatTimeInZone(context, timeMillis, fromZone, toZone);
    }
}
