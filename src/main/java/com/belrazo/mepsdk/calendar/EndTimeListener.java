/*
 * Completes an end-time pick: it applies hour and minute to the calendar shared with
 * EndDateListener, refreshes the end text, and stores the end time when a meeting exists.
 */
package com.belrazo.mepsdk.calendar;

import java.util.Calendar;

import app.util.TimeSetListenerProxy;

class EndTimeListener implements TimeSetListenerProxy.TimeSetListener {
    final EndDateListener dateListener;

    EndTimeListener(EndDateListener endDateListener) {
        this.dateListener = endDateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        // The second argument is ignored, so seconds keep the value they had in the end calendar.
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        dateListener.fragment.setMeetEndTime(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.mMeetInfo != null) {
            dateListener.fragment.mMeetInfo.setEndTime(dateListener.calendar.getTime());
        }
    }
}
