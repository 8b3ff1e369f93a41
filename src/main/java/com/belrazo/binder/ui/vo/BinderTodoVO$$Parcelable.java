package com.belrazo.binder.ui.vo;

import android.os.Parcel;

public class BinderTodoVO$$Parcelable extends ObjectVOParcelable<BinderTodoVO> {
    public static final Creator<BinderTodoVO$$Parcelable> CREATOR = new Creator<BinderTodoVO$$Parcelable>() {
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTodoVO$$Parcelable(read(parcel, new BinderTodoVO()));
        }

        public BinderTodoVO$$Parcelable[] newArray(int size) {
            return new BinderTodoVO$$Parcelable[size];
        }
    };

    public BinderTodoVO$$Parcelable(BinderTodoVO vo) {
        super(vo);
    }
}
