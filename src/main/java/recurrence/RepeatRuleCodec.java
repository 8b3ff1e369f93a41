/*
 * Converts between a RepeatEntity and an iCalendar RRULE string using the com.google.ical value
 * classes. toRule builds an RRule in buildRepeatRule and strips the RRULE: prefix. parseRule puts
 * the prefix back when it is absent, then reads the frequency, interval, days and end. Frequency
 * codes 1, 2 and 3 map to DAILY, WEEKLY and MONTHLY, and end codes 5 and 4 map to an UNTIL date or
 * to none. Weekdays travel as UiUtils names and month days as decimal strings.
 */
package recurrence;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import y9.RecurrenceRuleProvider;

public class RepeatRuleCodec implements RecurrenceRuleProvider {

    /**
     * toIcal output starts with this prefix while the stored rules leave it out; parseRule adds it
     * back before handing the full line to the RRule constructor.
     */
    private final String rulePrefix = "RRULE:";

    @Override
    public String toRule(RepeatEntity repeatEntity) {
        // A null entity or frequency 0 encodes as an empty string, which parseRule reads back as
        // frequency 0.
        if (repeatEntity == null || repeatEntity.getFreqType() == 0) {
            return "";
        }

        RRule repeat = buildRepeatRule(repeatEntity);
        return repeat.toIcal().replace(rulePrefix, "");

    }

    @Override
    public RepeatEntity parseRule(String repeatRule) {
        RepeatEntity repeat = new RepeatEntity(0, 4);
        // none
        if (TextUtils.isEmpty(repeatRule)) {
            repeat.setFreqType(0);
            return repeat;
        }

        try {
            // The check uses contains, not startsWith, so a rule holding the prefix anywhere is
            // passed on unchanged.
            if (!repeatRule.contains(rulePrefix)) {
                repeatRule = rulePrefix + repeatRule;
            }

            RRule repeatRule2 = new RRule(repeatRule);
            // Days start cleared, so DAILY and any other frequency leave none; WEEKLY and MONTHLY
            // fill them again.
            repeat.setSelectDays(null);
            // repeat type
            if (repeatRule2.getFreq() == Frequency.DAILY) {
                repeat.setFreqType(1);
                int interval = repeatRule2.getInterval();
                repeat.setInterval(interval);
            } else if (repeatRule2.getFreq() == Frequency.WEEKLY) {
                repeat.setFreqType(2);
                List<WeekdayNum> weekdaylist = repeatRule2.getByDay();
                List<String> weekdaystr = toWeekdayStrings(weekdaylist);
                repeat.setSelectDays(weekdaystr);
                int interval = repeatRule2.getInterval();
                repeat.setInterval(interval);
            } else if (repeatRule2.getFreq() == Frequency.MONTHLY) {
                repeat.setFreqType(3);
                // BYMONTHDAY=1,15 becomes "1" and "15"; this path does not read the interval.
                int[] daysInt = repeatRule2.getByMonthDay();
                List<String> dayStrings = toDayNumberStrings(daysInt);
                repeat.setSelectDays(dayStrings);
            }

            // end
            DateValue until = repeatRule2.getUntil();
            // A date-only UNTIL is widened to midnight so the same field copy serves both forms,
            // and a null UNTIL stays null.
            DateTimeValue end2 = until == null || until instanceof DateTimeValue ? (DateTimeValue) until
                    : new DateTimeValueImpl(until.year(), until.month(), until.day(), 0, 0, 0);
            if (end2 != null) {
                // end type/options
                repeat.setEndType(5);
                // The calendar starts at the current instant in the default zone, so every field
                // down to milliseconds is overwritten.
                Calendar jcal = new GregorianCalendar();
                jcal.set(Calendar.YEAR, end2.year());
                // Calendar months count from 0, so an UNTIL in March (3) is stored as 2.
                jcal.set(Calendar.MONTH, end2.month() - 1);
                jcal.set(Calendar.DAY_OF_MONTH, end2.day());
                jcal.set(Calendar.HOUR_OF_DAY, end2.hour());
                jcal.set(Calendar.MINUTE, end2.minute());
                jcal.set(Calendar.SECOND, end2.second());
                jcal.set(Calendar.MILLISECOND, 0);

                // restore offset
                Date end = new Date(jcal.getTimeInMillis()
                        + TimeZone.getDefault().getRawOffset());
                // end date
                repeat.setEndDate(end);
            } else {
                // never
                repeat.setEndType(4);
            }
        } catch (ParseException e) {
            // A malformed rule is only logged; the returned entity keeps whatever fields were set
            // before the failure.
            e.printStackTrace();
        }

        return repeat;
    }

    private RRule buildRepeatRule(RepeatEntity repeat) {
        // build recur rule by repeat entity
        RRule repeatRule = new RRule();
        // Weeks start on Sunday, the day that index 1 stands for in the weekday-name mapping.
        repeatRule.setWkSt(Weekday.SU);
        if (repeat.getFreqType() == 1) {
            repeatRule.setFreq(Frequency.DAILY);
            repeatRule.setInterval(repeat.getInterval());
        } else if (repeat.getFreqType() == 2) {
            repeatRule.setFreq(Frequency.WEEKLY);
            repeatRule.setInterval(repeat.getInterval());
            repeatRule.setByDay(toWeekdays(repeat.getSelectDays()));
        } else if (repeat.getFreqType() == 3) {
            repeatRule.setFreq(Frequency.MONTHLY);
            // Each selected day must be a decimal string, or toIntArray throws
            // NumberFormatException.
            int[] intDays = toIntArray(repeat.getSelectDays());
            repeatRule.setByMonthDay(intDays);
        }

        // Any end type other than 5 writes no UNTIL, so the rule has no end.
        if (repeat.getEndType() == 5) {
            Calendar calendar;
            long remove_offset;
            Date end = repeat.getEndDate();
            calendar = new GregorianCalendar();
            remove_offset = end.getTime() - TimeZone.getDefault().getRawOffset();
            calendar.setTimeInMillis(remove_offset);
            // Calendar months are 0-based but the rule's are 1-based, hence the +1.
            DateTimeValueImpl recurenddate = new DateTimeValueImpl(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
            repeatRule.setUntil(recurenddate);
        } else {
            repeatRule.setUntil(null);
        }
        return repeatRule;
    }

    private int[] toIntArray(List<String> stringArray) {
        int[] intArray;
        intArray = new int[stringArray.size()];
        int index = 0;
        for (String string : stringArray) {
            intArray[index++] = Integer.parseInt(string);
        }
        return intArray;
    }

    private List<WeekdayNum> toWeekdays(List<String> weekdayStringArray) {
        List<WeekdayNum> weekdayArray = new ArrayList<WeekdayNum>();
        for (String weekdayString : weekdayStringArray) {
            // Ordinal 0 gives a plain weekday such as MO rather than a numbered one like 2MO.
            weekdayArray.add(new WeekdayNum(0, parseWeekday(weekdayString)));
        }
        return weekdayArray;
    }

    /**
     * Names are compared with getWeekdayName indexes 1 to 7, starting with Sunday; a name that
     * does not match falls back to Sunday.
     */
    private Weekday parseWeekday(String weekday) {
        if (UiUtils.getWeekdayName(1).equals(weekday))
            return Weekday.SU;
        else if (UiUtils.getWeekdayName(2).equals(weekday))
            return Weekday.MO;
        else if (UiUtils.getWeekdayName(3).equals(weekday))
            return Weekday.TU;
        else if (UiUtils.getWeekdayName(4).equals(weekday))
            return Weekday.WE;
        else if (UiUtils.getWeekdayName(5).equals(weekday))
            return Weekday.TH;
        else if (UiUtils.getWeekdayName(6).equals(weekday))
            return Weekday.FR;
        else if (UiUtils.getWeekdayName(7).equals(weekday))
            return Weekday.SA;
        else
            return Weekday.SU;
    }

    private List<String> toWeekdayStrings(List<WeekdayNum> weekdayArray) {
        List<String> weekdayStringArray = new ArrayList<String>();
        if (weekdayArray == null)
            return weekdayStringArray;

        for (WeekdayNum weekday : weekdayArray) {
            // Null entries are skipped, and a weekday outside the seven cases is written as the
            // index-1 name.
            if (weekday == null)
                continue;
            if (Weekday.SU == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(1));
            } else if (Weekday.MO == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(2));
            } else if (Weekday.TU == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(3));
            } else if (Weekday.WE == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(4));
            } else if (Weekday.TH == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(5));
            } else if (Weekday.FR == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(6));
            } else if (Weekday.SA == weekday.wday) {
                weekdayStringArray.add(UiUtils.getWeekdayName(7));
            } else {
                weekdayStringArray.add(UiUtils.getWeekdayName(1));
            }
        }
        return weekdayStringArray;
    }

    private List<String> toDayNumberStrings(int[] intArray) {
        List<String> daysStrings = new ArrayList<String>();
        // A rule without month days yields an empty list rather than null.
        if (intArray == null)
            return daysStrings;

        for (int i = 0; i < intArray.length; i++) {
            daysStrings.add(String.valueOf(intArray[i]));
        }
        return daysStrings;
    }

}
