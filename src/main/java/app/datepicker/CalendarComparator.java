/*
 * Orders Calendar instances chronologically through compareTo; a pair with a null on either side
 * compares as equal instead of throwing.
 */
package app.datepicker;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class CalendarComparator implements Comparator<Calendar>, Serializable {
    @Override
    public int compare(Calendar o1, Calendar o2) {
        if (o1 != null && o2 != null) {
            return o1.compareTo(o2);
        }
        return 0;
    }
}
