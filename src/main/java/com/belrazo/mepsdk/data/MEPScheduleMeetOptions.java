package com.belrazo.mepsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The class to specify the meet options for scheduling a new meet.
 */
public class MEPScheduleMeetOptions implements Parcelable {
    // The topic of the meet
    private String mTopic;

    // The list of the unique IDs to be invited in this meet
    private List<String> mUniqueIDs;

    // The list of the emails to be invited in this meet
    private List<String> mEmails;

    // To specify the meet to be scheduled in which chat with this id parameter
    private String mChatID;

    // The start time of the meet
    private long mStartTime;

    // The end time of the meet
    private long mEndTime;

    // To remind the user before the meet (how many minutes)
    private long mRemindMeBeforeMins = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field. The topic goes last here,
     * so both sides must keep it last or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.mUniqueIDs);
        dest.writeList(this.mEmails);
        dest.writeString(this.mChatID);
        dest.writeLong(this.mStartTime);
        dest.writeLong(this.mEndTime);
        // The default of -1 for the reminder minutes is written as is, so it survives a round trip
        // through the parcel.
        dest.writeLong(this.mRemindMeBeforeMins);
        dest.writeString(this.mTopic);
    }

    public MEPScheduleMeetOptions() {
    }

    private MEPScheduleMeetOptions(Parcel in) {
        // readArrayList with a null class loader rebuilds the lists written by writeList. A null
        // list is written as null and reads back as null.
        this.mUniqueIDs = in.readArrayList(null);
        this.mEmails = in.readArrayList(null);
        this.mChatID = in.readString();
        this.mStartTime = in.readLong();
        this.mEndTime = in.readLong();
        this.mRemindMeBeforeMins = in.readLong();
        this.mTopic = in.readString();
    }

    public static final Parcelable.Creator<MEPScheduleMeetOptions> CREATOR = new Parcelable.Creator<MEPScheduleMeetOptions>() {
        @Override
        public MEPScheduleMeetOptions createFromParcel(Parcel source) {
            return new MEPScheduleMeetOptions(source);
        }

        @Override
        public MEPScheduleMeetOptions[] newArray(int size) {
            return new MEPScheduleMeetOptions[size];
        }
    };
}
