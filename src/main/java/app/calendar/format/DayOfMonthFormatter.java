/*
 * Formats a calendar day as its day-of-month label by converting it to a LocalDate and applying a
 * formatter.
 */
package app.calendar.format;

import androidx.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.Locale;

/**
 * Default {@linkplain DayFormatter} implementation
 */
public class DayOfMonthFormatter implements DayFormatter {

  private final DateTimeFormatter formatter;

  public DayOfMonthFormatter() {
    // Pattern "d" prints the day without padding, so the 5th becomes "5", in the default locale.
    this(DateTimeFormatter.ofPattern("d", Locale.getDefault()));
  }

  public DayOfMonthFormatter(@NonNull DateTimeFormatter formatter) {
    this.formatter = formatter;
  }

  @NonNull
  @Override
  public String formatDay(@NonNull CalendarDay day) {
    // LocalDate.of takes months 1 to 12, so one is added to the zero-based month.
    return formatter.format(LocalDate.of(day.getYear(), day.getMonth() + 1, day.getDay()));
  }
}
