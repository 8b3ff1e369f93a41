package app.calendar.format;

import org.threeten.bp.DayOfWeek;

/**
 * A {@linkplain WeekdayFormatter} implementation that formats weekdays using an array of {@link
 * CharSequence}. The array <b>must</b> contain exactly 7 elements.
 */
public class ArrayWeekdayFormatter implements WeekdayFormatter {

  private final CharSequence[] labels;

  public ArrayWeekdayFormatter(CharSequence[] labels) {
    if (labels == null) {
      throw new IllegalArgumentException("Cannot be null");
    }
    if (labels.length != 7) {
      throw new IllegalArgumentException("Array must contain exactly 7 elements");
    }
    this.labels = labels;
  }

  @Override
  public CharSequence formatWeekday(DayOfWeek day) {
      // getValue() is used one-based: 1 maps to labels[0] and 7 to labels[6]. Anything outside
      // 1..7 throws ArrayIndexOutOfBoundsException.
      int num = day.getValue() - 1;
      return labels[num];
  }
}
