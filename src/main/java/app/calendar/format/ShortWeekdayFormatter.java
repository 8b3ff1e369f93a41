package app.calendar.format;

import dj.c_2;
import fj.j_2;

import java.util.Locale;

/** A {@linkplain WeekdayFormatter} implementation using the short text style. */
public final class ShortWeekdayFormatter implements WeekdayFormatter {
  @Override
  public CharSequence formatWeekday(c_2 day) {
    // The default locale is read on every call, so a locale change applies at the next call.
    return day.r(j_2.SHORT, Locale.getDefault());
  }
}
