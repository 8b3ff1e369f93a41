package recurrence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import com.google.ical.compat.jodatime.DateTimeIteratorFactory;
import com.google.ical.values.DateTimeValueImpl;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableDateTime;
import yc.api.RangeProvider;

/**
 * recurrence rule parser and reminder instance expander
 */
public class RecurrenceExpander implements RangeProvider {

	/**
	 * query (range search) all occurrence in reminder entry at given range, exclusive all excluded occurrences
	 * @param timezoneId
	 * 		timezone, for occurrence time calibrate
	 * @param rrule
	 * 		recurrence rule for explanation
	 * @param exclude
	 * 		excluded occurrences
	 * @param startTime
	 * 		start occurrence time, including
	 * @param rangeStart
	 * 		range start timestamp
	 * @param rangeFinish
	 * 		range finish timestamp
	 * @param including
	 * 		if including start occurrence time <code>true</code> else <code>false</code>
	 *
	 * @return long array whose element is occurrence time in timestamp
	 */
	@Override
	public long[] queryRanges(String timezoneId, String rrule, String exclude,
							  long startTime, long rangeStart, long rangeFinish, boolean including){

		// Rules are accepted with or without the prefix.
		if (!rrule.contains("RRULE:")) {
			rrule = "RRULE:" + rrule;
		}

		/**
		 * failure gracefully by return empty list
		 */
		List<Long> meetingstamps = new ArrayList<Long>();

		try {
			Date start = new Date(startTime);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
			cal.setTime(start);
			// Calendar months are 0-based, so +1. Seconds are not passed and are restored per
			// occurrence below.
			ReadableDateTime startTimeInTZ = new DateTime(
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					DateTimeZone.forID(timezoneId));

			Iterator dateIterator = DateTimeIteratorFactory.createDateTimeIterable(
					rrule, startTimeInTZ,
					DateTimeZone.forID(timezoneId), true).iterator();

			while (dateIterator.hasNext()) {
				DateTime d = (DateTime) dateIterator.next();
				long dm = d.getMillis();
				Calendar c1 = new GregorianCalendar(TimeZone.getTimeZone(timezoneId));
				c1.setTimeInMillis(dm);
				// Occurrences take the start's seconds and millis, e.g. a start at 09:30:15.250
				// puts each occurrence at :15.250.
				c1.set(Calendar.SECOND, cal.get(Calendar.SECOND));
				c1.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
				long m  = c1.getTimeInMillis();
				// The range is inclusive at both ends. The loop stops at the first occurrence past
				// the finish, which assumes ascending order.
				if(m >= rangeStart && m <= rangeFinish) {
					DateTimeValueImpl dt_gmt = new DateTimeValueImpl(c1.get(Calendar.YEAR),c1.get(Calendar.MONTH)+1,c1.get(Calendar.DAY_OF_MONTH),
							c1.get(Calendar.HOUR_OF_DAY),c1.get(Calendar.MINUTE),c1.get(Calendar.SECOND));
					// An occurrence is skipped when its text before "T" appears anywhere in the
					// exclude string.
					if(!exclude.contains(dt_gmt.toString().substring(0,dt_gmt.toString().indexOf("T")))){
						meetingstamps.add(m);
					}
				}else if(m > rangeFinish){
					break;
				}
			}

			if(!including){
				// The boxed Long selects remove(Object); a bare long would be taken as a list
				// index.
				meetingstamps.remove(Long.valueOf(startTimeInTZ.getMillis()));
			}

			long[] meetingmils = new long[meetingstamps.size()];
			for(int i = 0; i < meetingstamps.size(); i++){
				meetingmils[i] = meetingstamps.get(i).longValue();
			}

			return meetingmils;
		} catch (Exception e) {
			e.printStackTrace();
			return new long[0];
		}
	}
}
