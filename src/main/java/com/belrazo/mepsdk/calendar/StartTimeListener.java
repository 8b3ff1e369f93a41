/*
 * Completes a start-time pick. It stores the new start, resets the end to one hour later, and
 * refreshes the repeat days when the start moves to another day.
 */
package com.belrazo.mepsdk.calendar;

import java.util.Calendar;

import app.util.TimeSetListenerProxy;
import app.util.DateUtil;

class StartTimeListener implements TimeSetListenerProxy.TimeSetListener {
    final StartDateListener dateListener;

    StartTimeListener(StartDateListener startDateListener) {
        this.dateListener = startDateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        // The picker's seconds are ignored.
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);

        // Captured before the overwrite below so a day change can be detected; 0 when no meeting
        // exists.
        long oldDate = dateListener.fragment.mMeetInfo != null
                ? dateListener.fragment.mMeetInfo.getStartTime().getTime() : 0;

        dateListener.fragment.setMeetStartTime(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.mMeetInfo != null) {
            dateListener.fragment.mMeetInfo.setStartTime(dateListener.calendar.getTime());
        }

        // The shared calendar is advanced in place, so from here on it holds the end time; a 23:30
        // start gives an end of 00:30 the next day.
        dateListener.calendar.add(Calendar.HOUR_OF_DAY, 1);
        dateListener.fragment.setMeetEndTime(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.mMeetInfo != null) {
            dateListener.fragment.mMeetInfo.setEndTime(dateListener.calendar.getTime());
        }

        // Repeat days depend on the start day, so they are refreshed only when the day changed.
        if (dateListener.fragment.mMeetInfo != null
                && !DateUtil.isSameDay(dateListener.fragment.mMeetInfo.getStartTime().getTime(), oldDate)) {
            dateListener.fragment.refreshRepeatRule();
        }
    }
}
