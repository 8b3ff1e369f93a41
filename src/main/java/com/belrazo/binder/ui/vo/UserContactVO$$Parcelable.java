package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class UserContactVO$$Parcelable extends ObjectVOParcelable<UserContactVO> {
    public static final Creator<UserContactVO$$Parcelable> CREATOR = new Creator<UserContactVO$$Parcelable>() {
        public UserContactVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserContactVO$$Parcelable(read(parcel, new UserContactVO()));
        }

        public UserContactVO$$Parcelable[] newArray(int size) {
            return new UserContactVO$$Parcelable[size];
        }
    };

    public UserContactVO$$Parcelable(UserContactVO vo) {
        super(vo);
    }
}
