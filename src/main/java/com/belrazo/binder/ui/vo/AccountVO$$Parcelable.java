package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class AccountVO$$Parcelable extends ObjectVOParcelable<AccountVO> {
    public static final Creator<AccountVO$$Parcelable> CREATOR = new Creator<AccountVO$$Parcelable>() {
        public AccountVO$$Parcelable createFromParcel(Parcel parcel) {
            return new AccountVO$$Parcelable(read(parcel, new AccountVO()));
        }

        public AccountVO$$Parcelable[] newArray(int size) {
            return new AccountVO$$Parcelable[size];
        }
    };

    public AccountVO$$Parcelable(AccountVO vo) {
        super(vo);
    }
}
