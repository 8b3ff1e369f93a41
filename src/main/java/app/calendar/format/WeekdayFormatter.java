package app.calendar.format;

import org.threeten.bp.DayOfWeek;

/**
 * Formats day-of-week labels.
 */
public interface WeekdayFormatter {

  /**
   * Created once when the interface is initialized and shared by all users.
   */
  WeekdayFormatter DEFAULT = new ShortWeekdayFormatter();

  /**
   * @param dayOfWeek the day to format
   * @return label to be used to represent the day of week
   */
  CharSequence formatWeekday(DayOfWeek dayOfWeek);
}
