package app.calendar.format;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.format.TextStyle;

import java.util.Locale;

/** A {@linkplain WeekdayFormatter} implementation using the short text style. */
public final class ShortWeekdayFormatter implements WeekdayFormatter {
  @Override
  public CharSequence formatWeekday(DayOfWeek day) {
    // The default locale is read on every call, so a locale change applies at the next call.
    return day.getDisplayName(TextStyle.SHORT, Locale.getDefault());
  }
}
