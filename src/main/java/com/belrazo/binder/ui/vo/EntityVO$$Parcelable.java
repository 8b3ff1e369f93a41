/*
 * Moves an EntityVO through an Android Parcel for the Parceler library. The wrapper stores the
 * value, and writeToParcel and CREATOR call the static write and read with a fresh
 * IdentityCollection. A record is an identity int followed, for an instance not yet seen, by
 * itemId and then objectId. read always creates a plain EntityVO.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EntityVO$$Parcelable implements Parcelable, ParcelWrapper<EntityVO> {
    private EntityVO entityVO$$0;
    public static final Creator<EntityVO$$Parcelable> CREATOR = new Creator<EntityVO$$Parcelable>() {
        public EntityVO$$Parcelable createFromParcel(Parcel parcel) {
            return new EntityVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public EntityVO$$Parcelable[] newArray(int size) {
            return new EntityVO$$Parcelable[size];
        }
    };

    public EntityVO$$Parcelable(EntityVO entityVO$$2) {
        this.entityVO$$0 = entityVO$$2;
    }

    public EntityVO getParcel() {
        return this.entityVO$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel$$2, int flags) {
        write(this.entityVO$$0, parcel$$2, flags, new IdentityCollection());
    }

    /**
     * A repeat of an instance already written costs one int, its identity from the collection. A
     * first write records the instance with put and emits the new identity before the strings.
     */
    public static void write(EntityVO entityVO$$1, Parcel parcel$$3, int flags, IdentityCollection map$$1) {
        int identity$$1 = map$$1.getKey(entityVO$$1);
        if (identity$$1 != -1) {
            parcel$$3.writeInt(identity$$1);
            return;
        }
        parcel$$3.writeInt(map$$1.put(entityVO$$1));
        parcel$$3.writeString(entityVO$$1.getItemId());
        parcel$$3.writeString(entityVO$$1.getObjectId());
    }

    /**
     * Reads in the same order as write. An identity already present returns that object, unless it
     * is still only reserved, which signals a cycle and throws. Otherwise the new object is put in
     * a reserved slot before its fields are read, and is then also stored under the parcel's
     * identity.
     */
    public static EntityVO read(Parcel parcel$$4, IdentityCollection map$$2) {
        int identity$$3 = parcel$$4.readInt();
        if (map$$2.containsKey(identity$$3)) {
            if (map$$2.isReserved(identity$$3)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (EntityVO)map$$2.get(identity$$3);
        }
        int reserved$$4 = map$$2.reserve();
        EntityVO entityVO$$3 = new EntityVO();
        map$$2.put(reserved$$4, entityVO$$3);
        entityVO$$3.setItemId(parcel$$4.readString());
        entityVO$$3.setObjectId(parcel$$4.readString());
        map$$2.put(identity$$3, entityVO$$3);
        return entityVO$$3;
    }
}
