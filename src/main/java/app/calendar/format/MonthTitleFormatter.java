/*
 * Formats a calendar day as a month-and-year title by converting it to a LocalDate and applying a
 * configurable formatter.
 */
package app.calendar.format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/** Default {@linkplain TitleFormatter} implementation */
public class MonthTitleFormatter implements TitleFormatter {

  private final DateTimeFormatter formatter;

  public MonthTitleFormatter() {
    // "LLLL yyyy" gives the full stand-alone month name and the year; the day only serves to
    // complete the LocalDate.
    this(DateTimeFormatter.ofPattern("LLLL yyyy"));
  }

  public MonthTitleFormatter(DateTimeFormatter formatter) {
    this.formatter = formatter;
  }

  @Override
  public CharSequence formatTitle(CalendarDay day) {
    return formatter.format(LocalDate.of(day.getYear(), day.getMonth() + 1, day.getDay()));
  }
}
