package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderObjectVO$$Parcelable extends ObjectVOParcelable<BinderObjectVO> {
    public static final Creator<BinderObjectVO$$Parcelable> CREATOR = new Creator<BinderObjectVO$$Parcelable>() {
        public BinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderObjectVO$$Parcelable(read(parcel, new BinderObjectVO()));
        }

        public BinderObjectVO$$Parcelable[] newArray(int size) {
            return new BinderObjectVO$$Parcelable[size];
        }
    };

    public BinderObjectVO$$Parcelable(BinderObjectVO vo) {
        super(vo);
    }
}
