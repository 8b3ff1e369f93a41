/*
 * Carries a GoogleContact through an Android Parcel for the Parceler library. The wrapper holds
 * the contact, and writeToParcel and CREATOR call the static write and read with a new
 * IdentityCollection for each top-level call. Each record starts with an identity int; a contact
 * seen for the first time adds name, invited flag and email in that order, and read must consume
 * them the same way.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class GoogleContact$$Parcelable implements Parcelable, ParcelWrapper<GoogleContact> {
    private GoogleContact googleContact$$0;
    public static final Creator<GoogleContact$$Parcelable> CREATOR = new Creator<GoogleContact$$Parcelable>() {
        public GoogleContact$$Parcelable createFromParcel(Parcel parcel) {
            return new GoogleContact$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public GoogleContact$$Parcelable[] newArray(int size) {
            return new GoogleContact$$Parcelable[size];
        }
    };

    public GoogleContact$$Parcelable(GoogleContact googleContact$$2) {
        this.googleContact$$0 = googleContact$$2;
    }

    public GoogleContact getParcel() {
        return this.googleContact$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel$$2, int flags) {
        write(this.googleContact$$0, parcel$$2, flags, new IdentityCollection());
    }

    /**
     * A known instance is written as just its identity, while a new one gets an identity from put.
     * The boolean travels as an int, 1 for true and 0 for false.
     */
    public static void write(GoogleContact googleContact$$1, Parcel parcel$$3, int flags, IdentityCollection map$$1) {
        int identity$$1 = map$$1.getKey(googleContact$$1);
        if (identity$$1 != -1) {
            parcel$$3.writeInt(identity$$1);
            return;
        }
        parcel$$3.writeInt(map$$1.put(googleContact$$1));
        parcel$$3.writeString(googleContact$$1.getName());
        parcel$$3.writeInt(googleContact$$1.isInvited() ? 1 : 0);
        parcel$$3.writeString(googleContact$$1.getEmail());
    }

    /**
     * Returns the already built contact for a known identity, and throws when that identity is
     * only reserved because the object is still being built. A new contact is reserved and stored
     * before its fields are read. Any int other than 1 reads back as not invited. The contact is
     * then registered under the parcel's identity.
     */
    public static GoogleContact read(Parcel parcel$$4, IdentityCollection map$$2) {
        int identity$$3 = parcel$$4.readInt();
        if (map$$2.containsKey(identity$$3)) {
            if (map$$2.isReserved(identity$$3)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (GoogleContact)map$$2.get(identity$$3);
        }
        int reserved$$4 = map$$2.reserve();
        GoogleContact googleContact$$3 = new GoogleContact();
        map$$2.put(reserved$$4, googleContact$$3);
        googleContact$$3.setName(parcel$$4.readString());
        googleContact$$3.setInvited(parcel$$4.readInt() == 1);
        googleContact$$3.setEmail(parcel$$4.readString());
        map$$2.put(identity$$3, googleContact$$3);
        return googleContact$$3;
    }
}
