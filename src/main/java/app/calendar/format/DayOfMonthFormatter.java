package app.calendar.format;

import androidx.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import fj.b_2;

import java.util.Locale;

/**
 * Default {@linkplain DayFormatter} implementation
 */
public class DayOfMonthFormatter implements DayFormatter {

  private final b_2 formatter;

  public DayOfMonthFormatter() {
    // The default locale is fixed when this formatter is built, not read on each call.
    this(b_2.h("d", Locale.getDefault()));
  }

  public DayOfMonthFormatter(@NonNull b_2 formatter) {
    this.formatter = formatter;
  }

  @NonNull
  @Override
  public String formatDay(@NonNull CalendarDay day) {
    return formatter.a(day.c());
  }
}
