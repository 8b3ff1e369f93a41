/*
 * Handles the date picked in the reminder date dialog by writing it into the shared calendar and
 * opening a time dialog. TimePickerCallback later writes the hour and minute and reports the
 * result. The calendar, listener, context and fragment come from DateTimePicker, and the time
 * callback reads them through this object.
 */
package app.ui.datetime;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.util.TimeSetListenerProxy;

class DatePickerCallback implements DatePickerDialog.OnDateSetListener {

    final Calendar calendar;

    final DateTimePicker.DateTimeListener listener;

    final Context context;

    final Fragment fragment;

    DatePickerCallback(Calendar calendar, DateTimePicker.DateTimeListener listener, Context context, Fragment fragment) {
        this.calendar = calendar;
        this.listener = listener;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The time dialog starts at the calendar's current hour and minute in 12-hour mode; its
        // listener is wrapped by the proxy and cast to the library's listener type.
        TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy(new TimePickerCallback(this)), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        tpd.vibrate(false);
        // Hours step by 1 and minutes by 5.
        tpd.setTimeInterval(1, 5);
        // The date is written before the isToday check so the check sees the chosen day; hour and
        // minute are left unchanged.
        calendar.set(year, monthOfYear, dayOfMonth);

        //Check now time
        final Calendar now = Calendar.getInstance();

        // For today the earliest selectable time is now, so a past time cannot be picked; any
        // other day allows the full range from midnight.
        if (DateUtils.isToday(calendar.getTimeInMillis())) {
            tpd.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        } else {
            tpd.setMinTime(0, 0, 0);
        }
        tpd.setAccentColor(MaterialColors.getColor(context, R.attr.colorPrimary, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tpd.setThemeDark(UiUtils.isDarkMode(context));
        }
        UiUtils.showTimePickerDialog(fragment, tpd, "REMIND_TIME_PICKER_DLG");
    }
}
