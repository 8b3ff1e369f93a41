/*
 * Orders Calendar values by time using Calendar.compareTo.
 */
package app.calendar;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Use to compare 2 dates.
 */
public class DateComparator implements Comparator<java.util.Calendar>, Serializable {

    @Override
    public int compare(java.util.Calendar one, Calendar two) {

        // A null on either side makes the pair compare as equal, so nulls are not sorted first or
        // last.
        if (null == one || null == two) {

            return 0;
        }

        // Check for sorting criteria
        return one.compareTo(two);
    }
}
