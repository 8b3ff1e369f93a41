/*
 * Carries a UserRelationVO across an Android Parcel, using a Parceler IdentityCollection so that
 * an instance met twice is written and rebuilt only once. The Parcelable entry points,
 * writeToParcel and CREATOR.createFromParcel, each open a new collection and delegate to the
 * static write and read. write emits an int key and, for an instance not yet seen, itemId and
 * objectId; read consumes the same layout in the same order, so any change to one must be made to
 * the other.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserRelationVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserRelationVO>
{

    /**
     * The relation value being wrapped; getParcel hands it back unchanged.
     */
    private UserRelationVO userRelationVO$$0;
    public static final Parcelable.Creator<UserRelationVO$$Parcelable> CREATOR = new Parcelable.Creator<UserRelationVO$$Parcelable>()
    {

        @Override
        public UserRelationVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new UserRelationVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserRelationVO$$Parcelable[] newArray(int i)
        {
            return new UserRelationVO$$Parcelable[i];
        }
    };

    @Override
    public UserRelationVO getParcel()
    {
        return userRelationVO$$0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(userRelationVO$$0, parcel, i, new IdentityCollection());
    }

    public static void write(UserRelationVO userrelationvo, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // A result other than -1 means this collection already holds the object, so only its key
        // goes out and the reader resolves it to the earlier instance.
        int j = identitycollection.getKey(userrelationvo);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            // The key returned by put is written before the fields, so read can register the
            // object under it; itemId must precede objectId.
            parcel.writeInt(identitycollection.put(userrelationvo));
            parcel.writeString(userrelationvo.getItemId());
            parcel.writeString(userrelationvo.getObjectId());
        }
    }

    public UserRelationVO$$Parcelable(UserRelationVO userrelationvo)
    {
        userRelationVO$$0 = userrelationvo;
    }

    public static UserRelationVO read(Parcel parcel, IdentityCollection identitycollection)
    {
        int i = parcel.readInt();
        // Known keys come from an earlier entry in this stream and return that same object, which
        // keeps shared references shared after reading.
        if(identitycollection.containsKey(i))
        {
            // A key that is reserved but not yet filled would mean an object refers back to itself
            // mid-build, which this reader cannot finish.
            if(identitycollection.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return (UserRelationVO)identitycollection.get(i);
        }
        // Reserving and filling a slot before reading fields, and then storing under the parcel
        // key as well, lets later back-references to this key find the finished object.
        int j = identitycollection.reserve();
        UserRelationVO userrelationvo = new UserRelationVO();
        identitycollection.put(j, userrelationvo);
        userrelationvo.setItemId(parcel.readString());
        userrelationvo.setObjectId(parcel.readString());
        identitycollection.put(i, userrelationvo);
        return userrelationvo;
    }

}
