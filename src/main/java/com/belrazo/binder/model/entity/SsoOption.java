/*
 * Holds two identity-provider pairs, a client one and an internal one, each a name and an id, in
 * final public fields, and lets them be passed through Android Parcels. writeToParcel writes the
 * four strings in a fixed order, and CREATOR reads them back in that same order into the
 * four-argument constructor, so the two must change together.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple data class to hold IDP info.
 */

public final class SsoOption implements Parcelable {
    public final String clientIdpName;
    public final String clientIdpId;
    public final String internalIdpName;
    public final String internalIdpId;

    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(final Parcel in) {
            // Reads the internal name and id first, then the client pair, so idpName and idpId
            // receive the client values.
            String internalIdpName = in.readString();
            String internalIdpId = in.readString();
            String idpName = in.readString();
            String idpId = in.readString();
            return new SsoOption(internalIdpName, internalIdpId, idpName, idpId);
        }

        @Override
        public SsoOption[] newArray(final int size) {
            return new SsoOption[size];
        }
    };

    /**
     * Leaves every field null, and toString then prints null for each.
     */
    public SsoOption() {
        this(null, null, null, null);
    }

    /**
     * Takes the internal pair before the client pair, the reverse of the field declaration order.
     */
    public SsoOption(String internalIdpName, String internalIdpId, String clientIdpName, String clientIdpId) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;

    }

    @Override
    public String toString() {
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here must mirror the read order in createFromParcel.
        dest.writeString(internalIdpName);
        dest.writeString(internalIdpId);
        dest.writeString(clientIdpName);
        dest.writeString(clientIdpId);
    }
}
