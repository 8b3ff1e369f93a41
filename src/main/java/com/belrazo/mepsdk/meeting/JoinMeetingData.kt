/*
 * Carries the session code needed to join a meeting across Android Parcel boundaries, along with
 * an optional email, user name and extra string. The parcel constructor reads the fields in the
 * same order that writeToParcel writes them, and CREATOR rebuilds instances from that stream.
 * Equality and hashing rest on sessionCode alone.
 */
package com.belrazo.mepsdk.meeting

import android.os.Parcel
import android.os.Parcelable

class JoinMeetingData(val sessionCode: String) : Parcelable {

    var email: String? = null
    var userName: String? = null
    private var extraData: String? = null

    /**
     * The !! throws if the first string is null; writeToParcel never writes null there because
     * sessionCode is non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        email = parcel.readString()
        userName = parcel.readString()
        extraData = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionCode)
        parcel.writeString(email)
        parcel.writeString(userName)
        parcel.writeString(extraData)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is JoinMeetingData) {
            return false
        }
        // Only sessionCode decides equality, matching hashCode. Email, userName and extraData are
        // ignored, so two instances with the same code compare equal.
        if (sessionCode != other.sessionCode) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return sessionCode.hashCode()
    }

    override fun toString(): String {
        return "JoinMeetingData(sessionCode=$sessionCode)"
    }

    /**
     * Android looks up the creator through a static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<JoinMeetingData> {
        override fun createFromParcel(parcel: Parcel): JoinMeetingData {
            return JoinMeetingData(parcel)
        }

        override fun newArray(size: Int): Array<JoinMeetingData?> {
            return arrayOfNulls(size)
        }
    }
}
