package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderFlowVO$$Parcelable extends ObjectVOParcelable<BinderFlowVO> {
    public static final Creator<BinderFlowVO$$Parcelable> CREATOR = new Creator<BinderFlowVO$$Parcelable>() {
        public BinderFlowVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFlowVO$$Parcelable(read(parcel, new BinderFlowVO()));
        }

        public BinderFlowVO$$Parcelable[] newArray(int size) {
            return new BinderFlowVO$$Parcelable[size];
        }
    };

    public BinderFlowVO$$Parcelable(BinderFlowVO vo) {
        super(vo);
    }
}
