/*
 * Builds a month title by looking up the day's month in a caller-supplied label array, then
 * appending a space and the year.
 */
package app.calendar.format;

import android.text.SpannableStringBuilder;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/** Simple formatting using an array of labels */
public class ArrayMonthTitleFormatter implements TitleFormatter {

  private final CharSequence[] labels;

  public ArrayMonthTitleFormatter(CharSequence[] labels) {
    if (labels == null) {
      throw new IllegalArgumentException("Label array cannot be null");
    }
    // At least 12 labels are required so every month index from 0 to 11 is valid; any extra
    // entries are ignored.
    if (labels.length < 12) {
      throw new IllegalArgumentException("Label array is too short");
    }
    this.labels = labels;
  }

  @Override
  public CharSequence formatTitle(CalendarDay day) {
    return new SpannableStringBuilder()
        .append(labels[day.getMonth()])
        .append(" ")
        .append(String.valueOf(day.getYear()));
  }
}
