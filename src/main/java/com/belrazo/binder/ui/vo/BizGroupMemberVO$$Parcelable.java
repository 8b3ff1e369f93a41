package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BizGroupMemberVO$$Parcelable extends ObjectVOParcelable<BizGroupMemberVO> {
    public static final Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Creator<BizGroupMemberVO$$Parcelable>() {
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupMemberVO$$Parcelable(read(parcel, new BizGroupMemberVO()));
        }

        public BizGroupMemberVO$$Parcelable[] newArray(int size) {
            return new BizGroupMemberVO$$Parcelable[size];
        }
    };

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO vo) {
        super(vo);
    }
}
