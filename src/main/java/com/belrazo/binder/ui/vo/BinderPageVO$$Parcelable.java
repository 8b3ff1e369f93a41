package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderPageVO$$Parcelable extends ObjectVOParcelable<BinderPageVO> {
    public static final Creator<BinderPageVO$$Parcelable> CREATOR = new Creator<BinderPageVO$$Parcelable>() {
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderPageVO$$Parcelable(read(parcel, new BinderPageVO()));
        }

        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    };

    public BinderPageVO$$Parcelable(BinderPageVO vo) {
        super(vo);
    }
}
