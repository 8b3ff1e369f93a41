/*
 * Lets a ChecklistTemplateVO travel through an Android Parcel by way of the Parceler library. The
 * wrapper holds the value, and writeToParcel and CREATOR hand off to the static write and read
 * methods, starting a fresh IdentityCollection for each top-level call. On the wire a record is an
 * identity int followed, the first time an instance is seen, by item id and then object id, so
 * read must consume them in exactly that order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ChecklistTemplateVO$$Parcelable implements Parcelable, ParcelWrapper<ChecklistTemplateVO> {
    private ChecklistTemplateVO checklistTemplateVO$$0;
    /**
     * Rebuilds the wrapper from a parcel laid out by writeToParcel; newArray only sizes an empty
     * array.
     */
    public static final Creator<ChecklistTemplateVO$$Parcelable> CREATOR = new Creator<ChecklistTemplateVO$$Parcelable>() {
        public ChecklistTemplateVO$$Parcelable createFromParcel(Parcel parcel) {
            return new ChecklistTemplateVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public ChecklistTemplateVO$$Parcelable[] newArray(int size) {
            return new ChecklistTemplateVO$$Parcelable[size];
        }
    };

    public ChecklistTemplateVO$$Parcelable(ChecklistTemplateVO checklistTemplateVO$$2) {
        this.checklistTemplateVO$$0 = checklistTemplateVO$$2;
    }

    public ChecklistTemplateVO getParcel() {
        return this.checklistTemplateVO$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel$$2, int flags) {
        write(this.checklistTemplateVO$$0, parcel$$2, flags, new IdentityCollection());
    }

    /**
     * If the instance already has an identity in this collection, only that int is written as a
     * back reference. Otherwise put assigns a new identity, which is written before the two string
     * fields.
     */
    public static void write(ChecklistTemplateVO checklistTemplateVO$$1, Parcel parcel$$3, int flags, IdentityCollection map$$1) {
        int identity$$1 = map$$1.getKey(checklistTemplateVO$$1);
        if (identity$$1 != -1) {
            parcel$$3.writeInt(identity$$1);
            return;
        }
        parcel$$3.writeInt(map$$1.put(checklistTemplateVO$$1));
        parcel$$3.writeString(checklistTemplateVO$$1.getItemId());
        parcel$$3.writeString(checklistTemplateVO$$1.getObjectId());
    }

    /**
     * Mirrors write. A known identity returns the instance already built. An identity that is
     * still only reserved means that object is being built higher up the same read, so reading
     * stops with an exception. A new identity reserves a slot and stores the empty object there
     * before the fields are read, then registers it under the identity taken from the parcel.
     */
    public static ChecklistTemplateVO read(Parcel parcel$$4, IdentityCollection map$$2) {
        int identity$$3 = parcel$$4.readInt();
        if (map$$2.containsKey(identity$$3)) {
            if (map$$2.isReserved(identity$$3)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (ChecklistTemplateVO) map$$2.get(identity$$3);
        }
        int reserved$$4 = map$$2.reserve();
        ChecklistTemplateVO checklistTemplateVO$$3 = new ChecklistTemplateVO();
        map$$2.put(reserved$$4, checklistTemplateVO$$3);
        checklistTemplateVO$$3.setItemId(parcel$$4.readString());
        checklistTemplateVO$$3.setObjectId(parcel$$4.readString());
        map$$2.put(identity$$3, checklistTemplateVO$$3);
        return checklistTemplateVO$$3;
    }
}
