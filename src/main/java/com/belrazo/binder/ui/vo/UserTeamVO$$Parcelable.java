/*
 * Moves a UserTeamVO through an Android Parcel with the help of a Parceler IdentityCollection that
 * remembers which instances have been handled. The CREATOR and writeToParcel each create a fresh
 * collection and call the static read and write, which share one layout: an int key, followed for
 * new instances by itemId and then objectId. Passing one collection to several write calls writes
 * a repeated instance as its key alone, and read turns that key back into the same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserTeamVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserTeamVO>
{

    /**
     * The team value this wrapper holds and returns from getParcel.
     */
    private UserTeamVO userTeamVO$$0;
    public static final Parcelable.Creator<UserTeamVO$$Parcelable> CREATOR = new Parcelable.Creator<UserTeamVO$$Parcelable>()
    {

        @Override
        public UserTeamVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new UserTeamVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserTeamVO$$Parcelable[] newArray(int i)
        {
            return new UserTeamVO$$Parcelable[i];
        }
    };

    @Override
    public UserTeamVO getParcel()
    {
        return userTeamVO$$0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(userTeamVO$$0, parcel, i, new IdentityCollection());
    }

    public static void write(UserTeamVO userteamvo, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // getKey returns -1 for an unseen instance; any other key is written by itself in place of
        // the fields.
        int j = identitycollection.getKey(userteamvo);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            // The new key goes out ahead of the strings, and the two strings are ordered itemId
            // then objectId to match read.
            parcel.writeInt(identitycollection.put(userteamvo));
            parcel.writeString(userteamvo.getItemId());
            parcel.writeString(userteamvo.getObjectId());
        }
    }

    public UserTeamVO$$Parcelable(UserTeamVO userteamvo)
    {
        userTeamVO$$0 = userteamvo;
    }

    public static UserTeamVO read(Parcel parcel, IdentityCollection identitycollection)
    {
        int i = parcel.readInt();
        // A present key refers to an object already rebuilt from this stream, so the same
        // reference is returned.
        if(identitycollection.containsKey(i))
        {
            if(identitycollection.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return (UserTeamVO)identitycollection.get(i);
        }
        // The empty object sits in a reserved slot while its fields are read and is then also
        // stored under the parcel key, where later back-references look it up.
        int j = identitycollection.reserve();
        UserTeamVO userteamvo = new UserTeamVO();
        identitycollection.put(j, userteamvo);
        userteamvo.setItemId(parcel.readString());
        userteamvo.setObjectId(parcel.readString());
        identitycollection.put(i, userteamvo);
        return userteamvo;
    }

}
