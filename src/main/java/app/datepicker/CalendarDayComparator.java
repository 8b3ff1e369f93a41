package app.datepicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {
    @Override
    public int compare(CalendarDay o1, CalendarDay o2) {
        // This returns 0 for equal days. Any other pair for which l is false orders o1 after o2, and a null o1
        // throws NullPointerException.
        if (o1.equals(o2)) {
            return 0;
        }
        if (o1.isBefore(o2)) {
            return -1;
        }
        return 1;
    }
}
