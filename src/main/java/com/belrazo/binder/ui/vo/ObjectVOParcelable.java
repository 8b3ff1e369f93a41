package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Shared body of the Parceler wrappers (X$$Parcelable) of the ObjectVO view objects: writes item
 * id, object id, entity class and sign-file flag, and reads them back in that order.
 */
public abstract class ObjectVOParcelable<T extends ObjectVO> implements Parcelable, ParcelWrapper<T> {

    private final T vo;

    protected ObjectVOParcelable(T vo) {
        this.vo = vo;
    }

    @Override
    public T getParcel() {
        return vo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(vo == null ? -1 : 1);
        if (vo != null) {
            parcel.writeString(vo.getItemId());
            parcel.writeString(vo.getObjectId());
            parcel.writeString(vo.getEntityClass());
            parcel.writeInt(vo.isSignFile() ? 1 : 0);
        }
    }

    protected static <T extends ObjectVO> T read(Parcel parcel, T vo) {
        if (parcel.readInt() == -1) {
            return null;
        }
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        vo.setEntityClass(parcel.readString());
        vo.setSignFile(parcel.readInt() == 1);
        return vo;
    }
}
