/*
 * Completes the reminder flow by writing the picked hour and minute into the calendar shared with
 * DatePickerCallback and reporting its time in milliseconds.
 */
package app.ui.datetime;

import java.util.Calendar;

import app.util.TimeSetListenerProxy;

class TimePickerCallback implements TimeSetListenerProxy.TimeSetListener {

    final DatePickerCallback outer;

    TimePickerCallback(DatePickerCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        // The seconds argument is ignored.
        outer.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        outer.calendar.set(Calendar.MINUTE, minute);
        if (outer.listener != null) {
            outer.listener.onDateTimeSet(outer.calendar.getTimeInMillis());
        }
    }
}
