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

import l7.b_2;
import l7.c_2;
import l7.f_2;
import l7.l_2;
import l7.p_2;
import l7.q_2;

import y9.RecurrenceRuleProvider;

/**
 * Converts between RepeatEntity and rule text. Frequency types: 0 none, 1 daily, 2 weekly, 3
 * monthly. End types: 4 never, 5 until a date.
 */
public class RepeatRuleCodec implements RecurrenceRuleProvider {

    private final String rulePrefix = "RRULE:";

    @Override
    public String toRule(RepeatEntity repeatEntity) {
        // No entity or type 0 means no repeat, stored as an empty string.
        if (repeatEntity == null || repeatEntity.getFreqType() == 0) {
            return "";
        }

        l_2 repeat = buildRepeatRule(repeatEntity);
        // The rule is stored without the prefix. parseRule and queryRanges add it back.
        return repeat.b().replace(rulePrefix, "");

    }

    @Override
    public RepeatEntity parseRule(String repeatRule) {
        RepeatEntity repeat = new RepeatEntity(0, 4);
        // none
        if (TextUtils.isEmpty(repeatRule)) {
            repeat.setFreqType(0);
            return repeat;
        }

        // On a parse error the partly filled entity is returned.
        try {
            if (!repeatRule.contains(rulePrefix)) {
                repeatRule = rulePrefix + repeatRule;
            }

            l_2 repeatRule2 = new l_2(repeatRule);
            // Daily rules keep null select days, while weekly and monthly replace them.
            repeat.setSelectDays(null);
            // repeat type
            if (repeatRule2.p() == f_2.DAILY) {
                repeat.setFreqType(1);
                int interval = repeatRule2.q();
                repeat.setInterval(interval);
            } else if (repeatRule2.p() == f_2.WEEKLY) {
                repeat.setFreqType(2);
                List<q_2> weekdaylist = repeatRule2.f();
                List<String> weekdaystr = toWeekdayStrings(weekdaylist);
                repeat.setSelectDays(weekdaystr);
                int interval = repeatRule2.q();
                repeat.setInterval(interval);
            } else if (repeatRule2.p() == f_2.MONTHLY) {
                repeat.setFreqType(3);
                int[] daysInt = repeatRule2.j();
                List<String> dayStrings = toDayNumberStrings(daysInt);
                repeat.setSelectDays(dayStrings);
            }

            // end
            b_2 end2 = (b_2) repeatRule2.r();
            if (end2 != null) {
                // end type/options
                repeat.setEndType(5);
                Calendar jcal = new GregorianCalendar();
                jcal.set(Calendar.YEAR, end2.r0());
                // Calendar months are 0-based.
                jcal.set(Calendar.MONTH, end2.H() - 1);
                jcal.set(Calendar.DAY_OF_MONTH, end2.o0());
                jcal.set(Calendar.HOUR_OF_DAY, end2.m());
                jcal.set(Calendar.MINUTE, end2.k());
                jcal.set(Calendar.SECOND, end2.l());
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
            e.printStackTrace();
        }

        return repeat;
    }

    private l_2 buildRepeatRule(RepeatEntity repeat) {
        // build recur rule by repeat entity
        l_2 repeatRule = new l_2();
        repeatRule.G(p_2.SU);
        if (repeat.getFreqType() == 1) {
            repeatRule.D(f_2.DAILY);
            repeatRule.E(repeat.getInterval());
        } else if (repeat.getFreqType() == 2) {
            repeatRule.D(f_2.WEEKLY);
            repeatRule.E(repeat.getInterval());
            repeatRule.t(toWeekdays(repeat.getSelectDays()));
        } else if (repeat.getFreqType() == 3) {
            repeatRule.D(f_2.MONTHLY);
            // Select days must be a non-null list of numeric strings, or parsing throws.
            int[] intDays = toIntArray(repeat.getSelectDays());
            repeatRule.x(intDays);
        }

        if (repeat.getEndType() == 5) {
            Calendar calendar;
            long remove_offset;
            Date end = repeat.getEndDate();
            calendar = new GregorianCalendar();
            // Shifts back by the raw offset before the end date's fields are read. parseRule
            // reverses this.
            remove_offset = end.getTime() - TimeZone.getDefault().getRawOffset();
            calendar.setTimeInMillis(remove_offset);
            c_2 recurenddate = new c_2(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
            repeatRule.F(recurenddate);
        } else {
            repeatRule.F(null);
        }
        return repeatRule;
    }

    private int[] toIntArray(List<String> stringArray) {
        int[] intArray;
        intArray = new int[stringArray.size()];
        int i1 = 0;
        for (String string : stringArray) {
            intArray[i1++] = Integer.parseInt(string);
        }
        return intArray;
    }

    private List<q_2> toWeekdays(List<String> weekdayStringArray) {
        List<q_2> weekdayArray = new ArrayList<q_2>();
        for (String weekdayString : weekdayStringArray) {
            weekdayArray.add(new q_2(0, parseWeekday(weekdayString)));
        }
        return weekdayArray;
    }

    /**
     * Names must match getWeekdayName(1..7) exactly, with 1 as Sunday. Anything else becomes
     * Sunday.
     */
    private p_2 parseWeekday(String weekday) {
        if (UiUtils.getWeekdayName(1).equals(weekday))
            return p_2.SU;
        else if (UiUtils.getWeekdayName(2).equals(weekday))
            return p_2.MO;
        else if (UiUtils.getWeekdayName(3).equals(weekday))
            return p_2.TU;
        else if (UiUtils.getWeekdayName(4).equals(weekday))
            return p_2.WE;
        else if (UiUtils.getWeekdayName(5).equals(weekday))
            return p_2.TH;
        else if (UiUtils.getWeekdayName(6).equals(weekday))
            return p_2.FR;
        else if (UiUtils.getWeekdayName(7).equals(weekday))
            return p_2.SA;
        else
            return p_2.SU;
    }

    private List<String> toWeekdayStrings(List<q_2> weekdayArray) {
        List<String> weekdayStringArray = new ArrayList<String>();
        // Null entries are skipped, and unknown days map to getWeekdayName(1).
        if (weekdayArray == null)
            return weekdayStringArray;

        for (q_2 weekday : weekdayArray) {
            if (weekday == null)
                continue;
            if (p_2.SU == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(1));
            } else if (p_2.MO == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(2));
            } else if (p_2.TU == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(3));
            } else if (p_2.WE == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(4));
            } else if (p_2.TH == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(5));
            } else if (p_2.FR == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(6));
            } else if (p_2.SA == weekday.b) {
                weekdayStringArray.add(UiUtils.getWeekdayName(7));
            } else {
                weekdayStringArray.add(UiUtils.getWeekdayName(1));
            }
        }
        return weekdayStringArray;
    }

    private List<String> toDayNumberStrings(int[] intArray) {
        List<String> daysStrings = new ArrayList<String>();
        if (intArray == null)
            return daysStrings;

        for (int i = 0; i < intArray.length; i++) {
            daysStrings.add(String.valueOf(intArray[i]));
        }
        return daysStrings;
    }

}
