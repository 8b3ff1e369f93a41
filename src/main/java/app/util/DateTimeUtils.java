/*
 * Turns epoch-millisecond timestamps into localized labels through android.text.format.DateUtils.
 * By how far the time lies from now, it picks Today/Tomorrow/Yesterday strings, a weekday, a date
 * without a year or a full date. Distance is counted in calendar days by daysBetween, which the
 * is* checks and formatRelativeDay share, while formatDateTimeRelative also uses
 * DateUtils.isToday. Time flags come from UiUtils.getTimeFormatFlags. The short wrappers only fix
 * flags and forward to formatRelativeDay or formatDateTimeRelative, and all results follow the
 * default time zone and locale.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import core.AppContext;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * The year is added only for dates outside the current calendar year, so a date this year
     * formats as an abbreviated month and day.
     */
    public static String formatDateTime(long date) {


        int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

        if (!isThisYear(date)) {

            formatFlags |= DateUtils.FORMAT_SHOW_YEAR;
        }

        return DateUtils.formatDateTime(AppContext.getAppContext(), date, formatFlags);
    }

    /**
     * Dates this year get an abbreviated date without a year. Other years get a numeric date when
     * useShortDate is set, and otherwise an abbreviated date with the year.
     */
    public static String formatDate(long date, boolean useShortDate) {


        int formatFlags = DateUtils.FORMAT_SHOW_DATE;
        if (isThisYear(date)) {

            formatFlags |= DateUtils.FORMAT_ABBREV_ALL;
        } else {


            formatFlags |= useShortDate ? DateUtils.FORMAT_NUMERIC_DATE
                    : DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        }

        return DateUtils.formatDateTime(AppContext.getAppContext(), date, formatFlags);
    }


    public static String formatRelativeDay(long date, boolean addTimeIfToday, boolean formatWeekdayIfLastWeek, boolean useShortDate, boolean includeTomorrow) {
        // Counted from today to date, so future dates are positive. The branches below run in
        // order, so yesterday wins over the weekday form even though isWithinLastWeek also covers
        // it. For example, four days back with formatWeekdayIfLastWeek gives the weekday name,
        // while two days ahead passes every relative case and reaches the date form.
        long days = daysBetween(System.currentTimeMillis(), date);
        final Context context = AppContext.getAppContext();

        if (days == 0) {

            // formatTimeIfToday with includeDate true yields the bare time for a date today.
            return addTimeIfToday ?
                    formatTimeIfToday(date, true) : context.getString(R.string.Today);
        } else if (days == 1 && includeTomorrow) {

            return context.getString(R.string.Tomorrow);
        } else if (days == -1) {

            return context.getString(R.string.Yesterday);
        } else if (isWithinLastWeek(date) && formatWeekdayIfLastWeek) {

            return DateUtils.formatDateTime(
                    context, date, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (isThisYear(date)) {

            return DateUtils.formatDateTime(
                    context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } else {

            int flags = useShortDate ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE
                    : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            return DateUtils.formatDateTime(
                    context, date, flags);
        }
    }


    /**
     * Each branch adds a time using the 12- or 24-hour flag from UiUtils. Only showToday decides
     * whether the Today label precedes the time, while the tomorrow and yesterday branches always
     * carry their labels.
     */
    public static String formatDateTimeRelative(long date, boolean showToday,
                                                boolean showWeekdayForWeek) {
        String result;
        final Context context = AppContext.getAppContext();

        if (DateUtils.isToday(date)) {

            // SHOW_TIME without SHOW_DATE prints the time alone; NUMERIC_DATE has no visible
            // effect without a date.
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | UiUtils.getTimeFormatFlags(context);
            result = showToday ? context.getString(R.string.Today) + ", " +
                    DateUtils.formatDateTime(context, date, flags) :
                    DateUtils.formatDateTime(context, date, flags);
        } else if (isTomorrow(date)) {

            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | UiUtils.getTimeFormatFlags(context);
            result = context.getString(R.string.Tomorrow) + ", " +
                    DateUtils.formatDateTime(context, date, flags);
        } else if (isYesterday(date)) {

            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | UiUtils.getTimeFormatFlags(context);
            result = context.getString(R.string.Yesterday) + ", " +
                    DateUtils.formatDateTime(context, date, flags);
        } else if (isWithinLastWeek(date) && showWeekdayForWeek) {

            result =
                    DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY) + ", " +
                            DateUtils.formatDateTime(context, date,
                                    DateUtils.FORMAT_SHOW_TIME | UiUtils.getTimeFormatFlags(context));
        } else if (isThisYear(date)) {

            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_ALL | UiUtils.getTimeFormatFlags(context);
            result = DateUtils.formatDateTime(context, date, flags);
        } else {


            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL | UiUtils.getTimeFormatFlags(context);
            result = DateUtils.formatDateTime(context, date, flags);
        }
        return result;
    }


    /**
     * Splits millis into whole weeks, then whole days, joined by a space, using plural resources;
     * hours and smaller units are dropped. For example, 9 days and 5 hours give one week and 2
     * days, while zero, negative or sub-day input returns an empty string.
     */
    public static String formatDuration(Context context, long millis) {
        String strDuration = "";
        if (millis <= 0) {
            return strDuration;
        }
        if (millis >= DateUtils.WEEK_IN_MILLIS) {
            int weeks = (int) (millis / DateUtils.WEEK_IN_MILLIS);
            strDuration += context.getResources().getQuantityString(R.plurals.x_weeks, weeks, weeks);
            millis %= DateUtils.WEEK_IN_MILLIS;
        }
        if (millis >= DateUtils.DAY_IN_MILLIS) {
            int days = (int) (millis / DateUtils.DAY_IN_MILLIS);
            if (!TextUtils.isEmpty(strDuration)) {
                strDuration += " ";
            }
            strDuration += context.getResources().getQuantityString(R.plurals.x_days, days, days);
            millis %= DateUtils.DAY_IN_MILLIS;
        }

        return strDuration;
    }

    /**
     * A date today with includeDate prints only the time. Anything else, including every date when
     * includeDate is false, goes to formatSmartDate, which for today puts the Today label before
     * the time.
     */
    public static String formatTimeIfToday(long date, boolean includeDate) {
        if (DateUtils.isToday(date) && includeDate) {
            int formatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | UiUtils.getTimeFormatFlags(AppContext.getInstance().getContext());
            return DateUtils.formatDateTime(AppContext.getInstance().getContext(), date, formatFlags);
        } else {
            return formatSmartDate(date);
        }
    }


    public static String formatTimeOfDay(long date) {
        int formatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | UiUtils.getTimeFormatFlags(AppContext.getInstance().getContext());
        return DateUtils.formatDateTime(AppContext.getInstance().getContext(), date, formatFlags);
    }


    /**
     * legacy always shows the plain date. Otherwise today is tested before the past check, so a
     * due time earlier today still reads as due today. Past dates are overdue, with yesterday
     * getting its own string, and later dates use formatRelativeDay without weekday or tomorrow
     * forms.
     */
    public static String formatDueDate(Context context, long duedate, boolean legacy) {
        String output;

        if (legacy) {
            output = context.getString(R.string.Due_Date_, formatDate(duedate, false));
        } else if (isToday(duedate)) {
            output = context.getString(R.string.Due_today);
        } else if (isTomorrow(duedate)) {
            output = context.getString(R.string.Due_tomorrow);
        } else if (duedate < System.currentTimeMillis()) {
            if (isYesterday(duedate)) {
                output = context.getString(R.string.Overdue_yesterday);
            } else {
                output = context.getString(R.string.Overdue_, formatRelativeDay(duedate, false, false, false, false));
            }
        } else {
            output = context.getString(R.string.Due_Date_, formatRelativeDay(duedate, false, false, false, false));
        }

        return output;
    }


    /**
     * Truncates both instants to local midnight and divides the difference by one day. Rounding
     * keeps a 23- or 25-hour day across a daylight-saving change at 1. The result is positive when
     * termb falls on a later day: 23:00 and 01:00 the next day give 1, though they are two hours
     * apart.
     */
    public static long daysBetween(long terma, long termb) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(terma);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long termaMilliseconds = calendar.getTimeInMillis();

        calendar.setTimeInMillis(termb);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return Math.round((double) (calendar.getTimeInMillis() - termaMilliseconds) / DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Compares calendar years in the default time zone, not a rolling twelve months.
     */
    public static boolean isThisYear(long date) {
        Calendar current = Calendar.getInstance();
        current.setTime(new Date(System.currentTimeMillis()));

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(date);

        return target.get(Calendar.YEAR) == current.get(Calendar.YEAR);
    }

    /**
     * Traces to formatRelativeDay(date, false, true, false, true): weekday for last week, Tomorrow
     * label, no time, and a full date for other years.
     */
    public static String formatDefault(long dateMillis) {
        return formatDateWithOptions(dateMillis, false, false);
    }

    public static String formatDateWithOptions(long date, boolean addTimeIfToday, boolean useShortFormat) {
        return formatRelativeDate(date, addTimeIfToday, true, useShortFormat);
    }

    public static String formatRelativeDate(long date, boolean addTimeIfToday, boolean useWeekday, boolean useShortDate) {
        return formatRelativeDay(date, addTimeIfToday, useWeekday, useShortDate, true);
    }

    /**
     * Traces to formatDateTimeRelative(date, true, true), so dates today carry the Today label
     * before the time.
     */
    public static String formatSmartDate(long date) {
        return formatSmartDateTime(date, true);
    }

    public static String formatSmartDateTime(long date, boolean showTimeForLastWeek) {
        return formatDateTimeRelative(date, true, showTimeForLastWeek);
    }

    /**
     * With includeDate false, formatTimeIfToday always falls through to formatSmartDate.
     */
    public static String formatDateOrTime(long date) {
        return formatTimeIfToday(date, false);
    }

    /**
     * True only one to six days back; today and future dates give false.
     */
    public static boolean isWithinLastWeek(long date) {
        long days = daysBetween(System.currentTimeMillis(), date);
        return days > -7 && days < 0;
    }

    public static boolean isToday(long date) {
        long days = daysBetween(System.currentTimeMillis(), date);
        return days == 0;
    }

    public static boolean isTomorrow(long date) {
        long days = daysBetween(System.currentTimeMillis(), date);
        return days == 1;
    }

    public static boolean isYesterday(long date) {
        long days = daysBetween(System.currentTimeMillis(), date);
        return days == -1;
    }
}
