/*
 * Carries a LocalContact through an Android Parcel for the Parceler library; ContactInfo uses this
 * path when parceling local contact entries. The wrapper holds the contact, and writeToParcel and
 * CREATOR delegate to the static write and read with a fresh IdentityCollection. A record is an
 * identity int and, for a contact not yet seen, name, invited flag, phone number and email in that
 * order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LocalContact$$Parcelable implements Parcelable, ParcelWrapper<LocalContact> {
    private LocalContact localContact$$0;
    public static final Creator<LocalContact$$Parcelable> CREATOR = new Creator<LocalContact$$Parcelable>() {
        public LocalContact$$Parcelable createFromParcel(Parcel parcel) {
            return new LocalContact$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public LocalContact$$Parcelable[] newArray(int size) {
            return new LocalContact$$Parcelable[size];
        }
    };

    public LocalContact$$Parcelable(LocalContact localContact$$2) {
        this.localContact$$0 = localContact$$2;
    }

    public LocalContact getParcel() {
        return this.localContact$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel$$2, int flags) {
        write(this.localContact$$0, parcel$$2, flags, new IdentityCollection());
    }

    /**
     * Only the identity is written for an instance already in the collection. Otherwise put
     * assigns a new identity and four fields follow, with invited written as 1 or 0.
     */
    public static void write(LocalContact localContact$$1, Parcel parcel$$3, int flags, IdentityCollection map$$1) {
        int identity$$1 = map$$1.getKey(localContact$$1);
        if (identity$$1 != -1) {
            parcel$$3.writeInt(identity$$1);
            return;
        }
        parcel$$3.writeInt(map$$1.put(localContact$$1));
        parcel$$3.writeString(localContact$$1.getName());
        parcel$$3.writeInt(localContact$$1.isInvited() ? 1 : 0);
        parcel$$3.writeString(localContact$$1.getPhoneNum());
        parcel$$3.writeString(localContact$$1.getEmail());
    }

    /**
     * Mirrors write field by field. A reserved identity throws as an instance loop, and a
     * completed one returns the shared object. A new identity is reserved, filled from the parcel
     * with invited true only for 1, and then registered under the identity read from the parcel.
     */
    public static LocalContact read(Parcel parcel$$4, IdentityCollection map$$2) {
        int identity$$3 = parcel$$4.readInt();
        if (map$$2.containsKey(identity$$3)) {
            if (map$$2.isReserved(identity$$3)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (LocalContact)map$$2.get(identity$$3);
        }
        int reserved$$4 = map$$2.reserve();
        LocalContact localContact$$3 = new LocalContact();
        map$$2.put(reserved$$4, localContact$$3);
        localContact$$3.setName(parcel$$4.readString());
        localContact$$3.setInvited(parcel$$4.readInt() == 1);
        localContact$$3.setPhoneNum(parcel$$4.readString());
        localContact$$3.setEmail(parcel$$4.readString());
        map$$2.put(identity$$3, localContact$$3);
        return localContact$$3;
    }
}
