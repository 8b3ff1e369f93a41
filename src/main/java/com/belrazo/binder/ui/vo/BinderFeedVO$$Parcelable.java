package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderFeedVO$$Parcelable extends ObjectVOParcelable<BinderFeedVO> {
    public static final Creator<BinderFeedVO$$Parcelable> CREATOR = new Creator<BinderFeedVO$$Parcelable>() {
        public BinderFeedVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFeedVO$$Parcelable(read(parcel, new BinderFeedVO()));
        }

        public BinderFeedVO$$Parcelable[] newArray(int size) {
            return new BinderFeedVO$$Parcelable[size];
        }
    };

    public BinderFeedVO$$Parcelable(BinderFeedVO vo) {
        super(vo);
    }
}
