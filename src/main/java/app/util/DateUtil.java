package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContext;

/**
 * Date tests and display strings in the default time zone. The relative methods compare against
 * System.currentTimeMillis().
 */
public class DateUtil
{
	public static boolean isYesterday(long date) {
		return daysBetween(System.currentTimeMillis(), date) == -1;
	}

	
	/**
	 * True for days -1 through -6 relative to today, i.e. the six calendar days before today.
	 * Today and future dates are excluded.
	 */
	public static boolean isWithinLastWeek(long date) {
		long days = daysBetween(System.currentTimeMillis(), date);
		return days > -7 && days < 0;
	}
	

	public static boolean isTomorrow(long date) {
		return daysBetween(System.currentTimeMillis(), date) == 1;
	}

	
	public static boolean isToday(long date) {
		return daysBetween(System.currentTimeMillis(), date) == 0;
	}
	
	public static boolean isSameDay(long date1, long date2) {
		return daysBetween(date1, date2) == 0;
	}
		
	/**
	 * Whole calendar days from date1 to date2 in the default time zone, positive when date2 is
	 * later. Both instants are first truncated to local midnight, so the time of day is ignored:
	 * 23:00 today to 01:00 tomorrow gives 1, not 0.
	 */
	public static long daysBetween(long date1, long date2) {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		c.setTimeInMillis(date1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long millis1 = c.getTimeInMillis();

		c.setTimeInMillis(date2);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long millis2 = c.getTimeInMillis();
		// The sign is taken before Math.abs, so the division always rounds a non-negative
		// value, which absorbs 23- and 25-hour days at daylight-saving changes.
		long sign = ((millis1 - millis2) < 0 ) ? 1 : -1;
		return sign * Math.round(Math.abs(millis1 - millis2) / (double) (60 * 60 * 1000 * 24));
	}

	public static boolean isSameYear(long date) {
		Calendar entryDate = Calendar.getInstance();
		Date now = new Date(System.currentTimeMillis());
		entryDate.setTime(now);

		Calendar e = Calendar.getInstance();
		e.setTimeInMillis(date);

		return e.get(Calendar.YEAR) == entryDate.get(Calendar.YEAR);
	}


	public static String formatDateWithPrefix(long date) {
		String datestr = DateUtils.formatDateTime(AppContext.getApplicationContext(), date, DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_ABBREV_MONTH);
		if (isToday(date)) {
			datestr = AppContext.getString(R.string.Today) + ", " + datestr;
		} else if (isTomorrow(date)) {
			datestr = AppContext.getString(R.string.Tomorrow) + ", " + datestr;
		}
		return datestr;
	}


	/**
	 * daysAgo is positive for future dates: 1 means tomorrow and -1 yesterday. The weekday form is
	 * used only with showTimeInWeek; otherwise such dates fall through to the same-year or
	 * full-year form.
	 */
	public static String formatRelativeDate(long date, boolean showTime, boolean showTimeInWeek) {
		long daysAgo = daysBetween(System.currentTimeMillis(), date);

		if (daysAgo == 0) {
			// if showTime and it is today, show the time instead of "Today"
			return showTime ? formatTimeOrDate(date) : AppContext.getString(R.string.Today);
		} else if (daysAgo == 1) {
			return AppContext.getString(R.string.Tomorrow);
		} else if (daysAgo == -1) {
			return AppContext.getString(R.string.Yesterday);
		} else if (isWithinLastWeek(date) && showTimeInWeek) {
			return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date,
					 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_ABBREV_ALL);

		} else if (isSameYear(date)) {
			return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date,
					 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		} else {
			return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date,
					 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_ABBREV_ALL);
		}
	}


	/**
	 * isDays adds the "Today" prefix to today's time, and isTime enables the weekday form for the
	 * last six days. Today is tested with DateUtils.isToday, the other days with daysBetween.
	 */
	public static String formatDateTimeSmart(long date, boolean isDays, boolean isTime) {
		String datestr;
		if (DateUtils.isToday(date)) {
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext())
					 | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
			if (isDays) {
				datestr = AppContext.getString(R.string.Today) +" "+ DateUtils.formatDateTime(AppContext.getContextHolder()
						.getContext(), date, timeFormat);
			} else {
				// today, display hh:mm
				datestr = DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);
			}
		} else if (isTomorrow(date)) {
			// tomorrow, displays Tomorrow hh:mm
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext())
					 | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
			datestr = AppContext.getString(R.string.Tomorrow)+" "
					+ DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);
		} else if (isYesterday(date)) {
			// yesterday, displays Yesterday hh:mm
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext())
					 | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
			datestr = AppContext.getString(R.string.Yesterday)+" "
					+ DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);
		} else if (isWithinLastWeek(date) && isTime) {
			// last 7 days, weekday, date and hh:mm
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext())
					 | DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL;
			datestr = DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);

		} else if (isSameYear(date)) {
			// same year, MMM dd hh:mm
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext())
					 | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL;
			datestr = DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);

		} else {
			// displays MMM dd yyyy hh:mm
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext()) | DateUtils.FORMAT_SHOW_TIME
					 | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_ABBREV_ALL;
			datestr = DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);
		}
		return datestr;
	}

	/** Formats the gap between the two time instances as "n days ago",
	 * or the begin date when it is less than two days. */
	public static String formatDaysAgo(long endInstant, long beginInstant) {
		// Counts whole 24-hour periods, truncated. A 50-hour gap gives 2. A 47-hour gap gives 1
		// and falls back to the date. A begin after the end gives a negative count and also shows
		// the date.
		int days = (int)((endInstant - beginInstant) / 1000 / 60 / 60 / 24);
		if (days < 2) {
			return formatDate(beginInstant);
		} else {
			return String.format(AppContext.getString(R.string.days_ago), days);
		}
	}

	public static String formatRelativeDay(long date) {
			long daysAgo = daysBetween(System.currentTimeMillis(), date);

		if (daysAgo == 0) {
			return AppContext.getString(R.string.Today);
		} else if (daysAgo == 1) {
			return AppContext.getString(R.string.Tomorrow);
		} else if (daysAgo == -1) {
			return AppContext.getString(R.string.Yesterday);
		} else {
			return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date,
					 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_ABBREV_ALL);
		}
	}

	public static long startOfDay(long instant) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(instant);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	/**
	 * format the time to relative date time. For example, if the time is today, should show
	 * "Today" instead of real date. It doesn't count the hour. For example, if now is 11pm, and the compared
	 * time is 1am, the time should also be shown as "Today"
	 * 
	 * @param time UTC time, the number of milliseconds since  January 1, 1970 GMT.
	 */
	public static String formatRelativeTimeAgo(long time) {
        // Measuring from the last millisecond of today makes any earlier time today count as 0
        // days, and yesterday at 23:00 count as 1.
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.MILLISECOND, 999);

		int days = (int)((endCal.getTimeInMillis() - time) /24/60/60/1000);

		String ago = "";
		if (days == 0) {
			ago = AppContext.getString(R.string.Today);
		} else if (days < 31) {
			ago =  AppContext.getQuantityString(R.plurals.x_days_ago, days,  days);
		} else if (days/30 < 12) {
			ago =  AppContext.getQuantityString(R.plurals.x_months_ago, days/30,  days/30);
		} else {
			ago =  AppContext.getQuantityString(R.plurals.x_years_ago, days/30/12, days/30/12);
		}
		return ago;
	}

	/** Formats the time of day using the device's time format flags. */
	public static String formatTimeOfDay(long date) {
		int flags = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext()) |
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
		return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, flags);
	}

    /**
     * @param date milliseconds
     */
	public static String formatDate(long date) {
		return formatDateTimeOption(date, true /* show year */);
	}

	
	/** @param date milliseconds since January 1, 1970 GMT
	 * @return the time for today, otherwise the date and time. */
	public static String formatTimeOrDate(long date) {
		if (DateUtils.isToday(date)) {
			int timeFormat = UiUtils.getTimeFormatFlags(AppContext.getContextHolder().getContext())
					 | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
			return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date, timeFormat);
		} else {
			return formatDate(date);
		}
	}
	

	/**
	* @param time in milliseconds
	* @param showRecentDateTime If true, dates within the last week show the weekday, date and time.
	*/
	public static String formatDateTimeOption(long time, boolean showRecentDateTime) {
		return formatDateTimeSmart(time, true, showRecentDateTime);
    }

	public static String formatDateFull(long date) {
		return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	/** Date only: MeetItemViewHolder shows it beside its own start-end time line. */
	public static String formatAbbreviatedDate(long date) {
		return DateUtils.formatDateTime(AppContext.getContextHolder().getContext(), date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
						DateUtils.FORMAT_ABBREV_ALL);
	}

    /**
     * Setting HOUR_OF_DAY to 24 rolls the lenient Calendar over to midnight at the start of
     * tomorrow, so any instant today returns true.
     */
    public static boolean isBeforeEndOfToday(long date)
	{
		Calendar todayEnd = Calendar.getInstance();
		todayEnd.set(Calendar.HOUR_OF_DAY, 24);
		todayEnd.set(Calendar.SECOND, 0);
		todayEnd.set(Calendar.MINUTE, 0);
		todayEnd.set(Calendar.MILLISECOND, 0);
		
		return (date < todayEnd.getTimeInMillis());
	}

	// parse a string such as 2014-11-08 12:44 into a Date
	public static Date parseDateTime(String dateTimeString) {
		if (dateTimeString == null) return null;
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = null;
		try {
			date = timeFormat.parse(dateTimeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}


	/** Formats the current date and time, including seconds. */
	public static String formatCurrentDateTime(Context ctx) {
		SimpleDateFormat sdf = new SimpleDateFormat(":ss");
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(ctx);
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(ctx);
		Date date = new Date(System.currentTimeMillis());
		// The time format carries no seconds, so they are inserted after the minutes through ":ss".
		FieldPosition minutes = new FieldPosition(DateFormat.MINUTE_FIELD);
		StringBuffer time = tf.format(date, new StringBuffer(), minutes);
		time.insert(minutes.getEndIndex() > 0 ? minutes.getEndIndex() : time.length(), sdf.format(date));
		return dateFormat.format(date) + " " + time;
	}

	public static String formatTimeZoneOffset(TimeZone timeZone) {
		// The raw offset excludes daylight saving, so one hour is added when the zone is in
		// daylight time now.
		long offsetMillis = timeZone.getRawOffset();
		int offsetHour = (int) (offsetMillis / (60 * 60 * 1000l));
		int offsetMin = (int) ((offsetMillis % (60 * 60 * 1000l)) / (60 * 1000));
		int daylightInSec = 0;

		boolean isDaylight = timeZone.inDaylightTime(GregorianCalendar.getInstance().getTime());
		if (isDaylight) {
			offsetHour += 1;
			daylightInSec = (int) (60 * 60 * 1000l);
		}

		long currentSecs = offsetMillis + daylightInSec;

		final StringBuilder sb = new StringBuilder("GMT");
		// The sign comes from the total offset, and hours and minutes are printed as absolute
		// values because % keeps the sign. A raw offset of -3:30 gives hour -3, minute -30 and
		// "GMT-03:30"; in daylight time the hour becomes -2, giving "GMT-02:30".
		sb.append(currentSecs < 0 ? "-" : "+");
		sb.append(String.format("%1$02d", Math.abs(offsetHour))).append(":");
		sb.append(String.format("%1$02d", Math.abs(offsetMin)));
		return sb.toString();
	}

	public static String formatTime(long date) {
		return formatTimeOrDate(date);
	}
}
