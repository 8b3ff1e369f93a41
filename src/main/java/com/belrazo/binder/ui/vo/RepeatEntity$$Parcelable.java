package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Parceler wrapper of RepeatEntity: frequency, end type, interval, end date (-1 for none) and the
 * selected days (null kept as null).
 */
public class RepeatEntity$$Parcelable implements Parcelable, ParcelWrapper<RepeatEntity> {

    private final RepeatEntity repeatEntity;

    public static final Creator<RepeatEntity$$Parcelable> CREATOR = new Creator<RepeatEntity$$Parcelable>() {
        public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
            if (parcel.readInt() == -1) {
                return new RepeatEntity$$Parcelable(null);
            }
            RepeatEntity r = new RepeatEntity(parcel.readInt(), parcel.readInt());
            r.setInterval(parcel.readInt());
            long end = parcel.readLong();
            r.setEndDate(end == -1 ? null : new Date(end));
            if (parcel.readInt() == 1) {
                ArrayList<String> days = new ArrayList<>();
                parcel.readStringList(days);
                r.setSelectDays(days);
            }
            return new RepeatEntity$$Parcelable(r);
        }

        public RepeatEntity$$Parcelable[] newArray(int size) {
            return new RepeatEntity$$Parcelable[size];
        }
    };

    public RepeatEntity$$Parcelable(RepeatEntity repeatEntity) {
        this.repeatEntity = repeatEntity;
    }

    @Override
    public RepeatEntity getParcel() {
        return repeatEntity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (repeatEntity == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(1);
        parcel.writeInt(repeatEntity.getFreqType());
        parcel.writeInt(repeatEntity.getEndType());
        parcel.writeInt(repeatEntity.getInterval());
        parcel.writeLong(repeatEntity.getEndDate() == null ? -1 : repeatEntity.getEndDate().getTime());
        parcel.writeInt(repeatEntity.getSelectDays() == null ? 0 : 1);
        if (repeatEntity.getSelectDays() != null) {
            parcel.writeStringList(repeatEntity.getSelectDays());
        }
    }
}
