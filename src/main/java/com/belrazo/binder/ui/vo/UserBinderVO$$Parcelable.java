package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class UserBinderVO$$Parcelable extends ObjectVOParcelable<UserBinderVO> {
    public static final Creator<UserBinderVO$$Parcelable> CREATOR = new Creator<UserBinderVO$$Parcelable>() {
        public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserBinderVO$$Parcelable(read(parcel, new UserBinderVO()));
        }

        public UserBinderVO$$Parcelable[] newArray(int size) {
            return new UserBinderVO$$Parcelable[size];
        }
    };

    public UserBinderVO$$Parcelable(UserBinderVO vo) {
        super(vo);
    }
}
