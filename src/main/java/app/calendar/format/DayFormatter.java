package app.calendar.format;

import androidx.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Formats day numbers for display.
 */
public interface DayFormatter {

  /**
   * Created once when the interface is initialized and shared by all users.
   */
  DayFormatter DEFAULT = new DayOfMonthFormatter();

  /**
   * @param day a CalendarDay to be formatted
   * @return the label used for the specified day
   */
  @NonNull
  String formatDay(@NonNull CalendarDay day);
}
