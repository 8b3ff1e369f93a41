package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import java.util.Date;
import java.util.List;

/**
 * Repeat settings of a meet. Frequency types: 0 none, 1 daily, 2 weekly, 3 monthly, 4 yearly; the
 * end type says how the series ends (4: never, 5: on the end date). selectDays holds weekday or
 * day-of-month strings.
 */
@Parcel
public class RepeatEntity {

    int mFreqType;
    int mEndType;
    int mInterval = 1;
    Date mEndDate;
    List<String> mSelectDays;

    public RepeatEntity() {
    }

    public RepeatEntity(int freqType, int endType) {
        this.mFreqType = freqType;
        this.mEndType = endType;
    }

    public int getFreqType() {
        return mFreqType;
    }

    public void setFreqType(int freqType) {
        this.mFreqType = freqType;
    }

    public int getEndType() {
        return mEndType;
    }

    public void setEndType(int endType) {
        this.mEndType = endType;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        this.mInterval = interval;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        this.mEndDate = endDate;
    }

    public List<String> getSelectDays() {
        return mSelectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.mSelectDays = selectDays;
    }
}
