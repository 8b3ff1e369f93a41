package app.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Use to compare 2 calendar days.
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {

    /**
     * Returns 0 for equal days. one must not be null.
     */
    @Override
    public int compare(CalendarDay one, CalendarDay two) {

        // Check for sorting criteria
        if (one.isBefore(two)) {
            return -1;
        } else if (one.equals(two)) {
            return 0;
        } else {
            return 1;
        }
    }
}
