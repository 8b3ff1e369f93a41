package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderMemberVO$$Parcelable extends ObjectVOParcelable<BinderMemberVO> {
    public static final Creator<BinderMemberVO$$Parcelable> CREATOR = new Creator<BinderMemberVO$$Parcelable>() {
        public BinderMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderMemberVO$$Parcelable(read(parcel, new BinderMemberVO()));
        }

        public BinderMemberVO$$Parcelable[] newArray(int size) {
            return new BinderMemberVO$$Parcelable[size];
        }
    };

    public BinderMemberVO$$Parcelable(BinderMemberVO vo) {
        super(vo);
    }
}
