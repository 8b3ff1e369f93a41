package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class MeetBinderObjectVO$$Parcelable extends ObjectVOParcelable<MeetBinderObjectVO> {
    public static final Creator<MeetBinderObjectVO$$Parcelable> CREATOR = new Creator<MeetBinderObjectVO$$Parcelable>() {
        public MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new MeetBinderObjectVO$$Parcelable(read(parcel, new MeetBinderObjectVO()));
        }

        public MeetBinderObjectVO$$Parcelable[] newArray(int size) {
            return new MeetBinderObjectVO$$Parcelable[size];
        }
    };

    public MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO vo) {
        super(vo);
    }
}
