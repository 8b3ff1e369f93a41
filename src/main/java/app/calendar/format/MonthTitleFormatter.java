package app.calendar.format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import fj.b_2;

/** Default {@linkplain TitleFormatter} implementation */
public class MonthTitleFormatter implements TitleFormatter {

  private final b_2 formatter;

  public MonthTitleFormatter() {
    // Built once per instance; the shared TitleFormatter DEFAULT keeps one for the whole process.
    this(b_2.g("LLLL yyyy"));
  }

  public MonthTitleFormatter(b_2 formatter) {
    this.formatter = formatter;
  }

  @Override
  public CharSequence formatTitle(CalendarDay day) {
    return formatter.a(day.c());
  }
}
