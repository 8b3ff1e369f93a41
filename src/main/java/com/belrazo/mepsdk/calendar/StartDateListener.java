/*
 * Handles the start-date pick. It writes the chosen day into the calendar shared with
 * showStartDatePicker, then opens a time picker whose StartTimeListener sets the start time and,
 * with it, the end time. On today's date the picker also limits the earliest time.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Build;
import android.text.format.DateUtils;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.util.TimeSetListenerProxy;

class StartDateListener implements DatePickerDialog.OnDateSetListener {
    /**
     * Preset in the meeting zone to the current start time; that zone also decides the today check
     * below.
     */
    final Calendar calendar;

    final ScheduleMeetFragment fragment;

    StartDateListener(ScheduleMeetFragment scheduleMeetFragment, Calendar calendar) {
        this.fragment = scheduleMeetFragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date changes; hour and minute keep the old start time and seed the time picker.
        calendar.set(year, monthOfYear, dayOfMonth);
        TimePickerDialog timePickerDlg = TimePickerDialog.newInstance(
                (TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy(new StartTimeListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDlg.enableSeconds(false);

        // Hours step by 1 and minutes by 5.
        timePickerDlg.setTimeInterval(1, 5);

        timePickerDlg.setAccentColor(MaterialColors.getColor(fragment.getContext(), R.attr.colorPrimary, 0));

        // For today, judged in the meeting zone, the picker gets the current hour, minute and
        // second there. Any other day gets midnight.
        Calendar now = Calendar.getInstance(fragment.timeZoneInfo.getTimeZone());
        // Today is matched by YEAR and DAY_OF_YEAR, both read in the meeting zone.
        if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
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
