package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderTransactionVO$$Parcelable extends ObjectVOParcelable<BinderTransactionVO> {
    public static final Creator<BinderTransactionVO$$Parcelable> CREATOR = new Creator<BinderTransactionVO$$Parcelable>() {
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTransactionVO$$Parcelable(read(parcel, new BinderTransactionVO()));
        }

        public BinderTransactionVO$$Parcelable[] newArray(int size) {
            return new BinderTransactionVO$$Parcelable[size];
        }
    };

    public BinderTransactionVO$$Parcelable(BinderTransactionVO vo) {
        super(vo);
    }
}
