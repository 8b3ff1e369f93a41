package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderFolderVO$$Parcelable extends ObjectVOParcelable<BinderFolderVO> {
    public static final Creator<BinderFolderVO$$Parcelable> CREATOR = new Creator<BinderFolderVO$$Parcelable>() {
        public BinderFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFolderVO$$Parcelable(read(parcel, new BinderFolderVO()));
        }

        public BinderFolderVO$$Parcelable[] newArray(int size) {
            return new BinderFolderVO$$Parcelable[size];
        }
    };

    public BinderFolderVO$$Parcelable(BinderFolderVO vo) {
        super(vo);
    }
}
