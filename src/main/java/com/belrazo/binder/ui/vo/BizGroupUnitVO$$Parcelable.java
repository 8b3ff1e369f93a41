package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BizGroupUnitVO$$Parcelable extends ObjectVOParcelable<BizGroupUnitVO> {
    public static final Creator<BizGroupUnitVO$$Parcelable> CREATOR = new Creator<BizGroupUnitVO$$Parcelable>() {
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupUnitVO$$Parcelable(read(parcel, new BizGroupUnitVO()));
        }

        public BizGroupUnitVO$$Parcelable[] newArray(int size) {
            return new BizGroupUnitVO$$Parcelable[size];
        }
    };

    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO vo) {
        super(vo);
    }
}
