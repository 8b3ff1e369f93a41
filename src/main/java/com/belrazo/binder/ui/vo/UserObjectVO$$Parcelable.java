/*
 * Lets a UserObjectVO travel inside an Android Parcel through the Parceler library's
 * IdentityCollection, which tracks instances already handled. writeToParcel and
 * CREATOR.createFromParcel each start a fresh collection and hand it to the static write and read.
 * Those two must agree on the stream layout: an int identity key, then itemId, then objectId.
 * Because the static methods accept a collection, a caller that passes one collection across
 * several calls gets a repeated reference stored once and rebuilt as one shared object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserObjectVO>
{

    /**
     * The wrapped value, returned as is by getParcel and serialised by writeToParcel.
     */
    private UserObjectVO userObjectVO$$0;
    public static final Parcelable.Creator<UserObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<UserObjectVO$$Parcelable>()
    {

        @Override
        public UserObjectVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new UserObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserObjectVO$$Parcelable[] newArray(int i)
        {
            return new UserObjectVO$$Parcelable[i];
        }
    };

    @Override
    public UserObjectVO getParcel()
    {
        return userObjectVO$$0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(userObjectVO$$0, parcel, i, new IdentityCollection());
    }

    public static void write(UserObjectVO userobjectvo, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // getKey gives -1 for an instance this collection has not seen; a seen instance is written
        // as its key alone. For example, writing one object twice with the same collection stores
        // key k plus both strings, then only k.
        int j = identitycollection.getKey(userobjectvo);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            // put registers the instance and returns the key the reader will match against; the
            // two strings follow in exactly the order read consumes them.
            parcel.writeInt(identitycollection.put(userobjectvo));
            parcel.writeString(userobjectvo.getItemId());
            parcel.writeString(userobjectvo.getObjectId());
        }
    }

    public UserObjectVO$$Parcelable(UserObjectVO userobjectvo)
    {
        userObjectVO$$0 = userobjectvo;
    }

    public static UserObjectVO read(Parcel parcel, IdentityCollection identitycollection)
    {
        int i = parcel.readInt();
        // A key that is already present means the same instance appeared earlier in this stream,
        // so that object is returned instead of a new copy.
        if(identitycollection.containsKey(i))
        {
            if(identitycollection.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return (UserObjectVO)identitycollection.get(i);
        }
        // The reserved slot holds the new, still empty object while its fields are read; it is
        // then stored again under the key from the parcel, which later back-references match.
        int j = identitycollection.reserve();
        UserObjectVO userobjectvo = new UserObjectVO();
        identitycollection.put(j, userobjectvo);
        userobjectvo.setItemId(parcel.readString());
        userobjectvo.setObjectId(parcel.readString());
        identitycollection.put(i, userobjectvo);
        return userobjectvo;
    }

}
