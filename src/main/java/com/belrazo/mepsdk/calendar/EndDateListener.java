/*
 * Handles the end-date pick on the schedule screen. It writes the chosen day into the end calendar
 * it shares with ScheduleMeetFragment, then opens a time picker whose EndTimeListener completes
 * the end time. The earliest time the picker allows depends on whether the chosen day is the
 * meeting's start day.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Build;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.util.DateUtil;
import app.util.TimeSetListenerProxy;

class EndDateListener implements DatePickerDialog.OnDateSetListener {
    /**
     * Created by ScheduleMeetFragment.showEndDatePicker in the meeting zone and preset to the
     * current end time; EndTimeListener later writes hour and minute into this same instance.
     */
    final Calendar calendar;

    final ScheduleMeetFragment fragment;

    EndDateListener(ScheduleMeetFragment scheduleMeetFragment, Calendar calendar) {
        this.fragment = scheduleMeetFragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change, so hour and minute still hold the previous end time and
        // seed the time picker below.
        calendar.set(year, monthOfYear, dayOfMonth);
        // The final false keeps the picker out of 24-hour mode; TimeSetListenerProxy adapts the
        // picker callback to EndTimeListener's hourOfDay, minute and second.
        TimePickerDialog timePickerDlg = TimePickerDialog.newInstance(
                (TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy(new EndTimeListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDlg.enableSeconds(false);
        // Hours step by 1 and minutes by 5.
        timePickerDlg.setTimeInterval(1, 5);

        Calendar now = Calendar.getInstance(fragment.timeZoneInfo.getTimeZone());
        now.setTimeInMillis(fragment.mMeetInfo.getStartTime().getTime());
        timePickerDlg.setAccentColor(MaterialColors.getColor(fragment.getContext(), R.attr.colorPrimary, 0));
        // On the start day the earliest time is the start's hour, minute and second in the meeting
        // zone, so a 14:30 start gives a floor of 14:30; any other day allows times from midnight.
        if (DateUtil.isSameDay(fragment.mMeetInfo.getStartTime().getTime(), calendar.getTimeInMillis())) {
            timePickerDlg.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        } else {
            timePickerDlg.setMinTime(0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timePickerDlg.setThemeDark(UiUtils.isDarkMode(fragment.getContext()));
        }
        UiUtils.showTimePickerDialog(fragment, timePickerDlg, "Timepickerdialog");
    }
}
