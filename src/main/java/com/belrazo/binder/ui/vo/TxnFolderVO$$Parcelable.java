package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class TxnFolderVO$$Parcelable extends ObjectVOParcelable<TxnFolderVO> {
    public static final Creator<TxnFolderVO$$Parcelable> CREATOR = new Creator<TxnFolderVO$$Parcelable>() {
        public TxnFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new TxnFolderVO$$Parcelable(read(parcel, new TxnFolderVO()));
        }

        public TxnFolderVO$$Parcelable[] newArray(int size) {
            return new TxnFolderVO$$Parcelable[size];
        }
    };

    public TxnFolderVO$$Parcelable(TxnFolderVO vo) {
        super(vo);
    }
}
