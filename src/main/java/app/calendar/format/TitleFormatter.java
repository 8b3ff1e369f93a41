package app.calendar.format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Formats a calendar day into a title label.
 */
public interface TitleFormatter {

  /**
   * Created once when the interface is initialized and shared by all users.
   */
  TitleFormatter DEFAULT = new MonthTitleFormatter();

  /**
   * @param day the day to format
   * @return label to be displayed as the title
   */
  CharSequence formatTitle(CalendarDay day);
}
