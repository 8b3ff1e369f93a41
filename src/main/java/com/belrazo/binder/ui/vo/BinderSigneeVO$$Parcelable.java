package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderSigneeVO$$Parcelable extends ObjectVOParcelable<BinderSigneeVO> {
    public static final Creator<BinderSigneeVO$$Parcelable> CREATOR = new Creator<BinderSigneeVO$$Parcelable>() {
        public BinderSigneeVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderSigneeVO$$Parcelable(read(parcel, new BinderSigneeVO()));
        }

        public BinderSigneeVO$$Parcelable[] newArray(int size) {
            return new BinderSigneeVO$$Parcelable[size];
        }
    };

    public BinderSigneeVO$$Parcelable(BinderSigneeVO vo) {
        super(vo);
    }
}
