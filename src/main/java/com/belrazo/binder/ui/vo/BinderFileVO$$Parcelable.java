package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderFileVO$$Parcelable extends ObjectVOParcelable<BinderFileVO> {
    public static final Creator<BinderFileVO$$Parcelable> CREATOR = new Creator<BinderFileVO$$Parcelable>() {
        public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFileVO$$Parcelable(read(parcel, new BinderFileVO()));
        }

        public BinderFileVO$$Parcelable[] newArray(int size) {
            return new BinderFileVO$$Parcelable[size];
        }
    };

    public BinderFileVO$$Parcelable(BinderFileVO vo) {
        super(vo);
    }
}
