package com.belrazo.mepsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The class to specify the meet options for starting a new meet.
 */
public class MEPStartMeetOptions implements Parcelable {
    // The topic of the meet
    private String mTopic;

    // The list of the unique IDs to be invited in this meet
    private List<String> mUniqueIDs;

    // The list of the emails to be invited in this meet
    private List<String> mEmails;

    // To specify the meet to be started in which chat with this id parameter
    private String mChatID;
    private boolean mAutoJoinAudio;
    private boolean mAutoStartVideo;
    private boolean mAutoRecordingEnabled;
    private boolean mHideRecordingCtrl;
    private boolean mIsInstantCall;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This must mirror the Parcel constructor one for one. Unlike the schedule options, the topic
     * follows the chat ID here, before the flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.mUniqueIDs);
        dest.writeList(this.mEmails);
        dest.writeString(this.mChatID);
        dest.writeString(this.mTopic);
        // Each boolean becomes an int, 1 for true and 0 for false.
        dest.writeInt(this.mAutoJoinAudio ? 1 : 0);
        dest.writeInt(this.mAutoStartVideo ? 1 : 0);
        dest.writeInt(mAutoRecordingEnabled ? 1 : 0);
        dest.writeInt(mHideRecordingCtrl ? 1 : 0);
        dest.writeInt(mIsInstantCall ? 1 : 0);
    }

    public MEPStartMeetOptions() {
    }

    private MEPStartMeetOptions(Parcel in) {
        this.mUniqueIDs = in.readArrayList(null);
        this.mEmails = in.readArrayList(null);
        this.mChatID = in.readString();
        this.mTopic = in.readString();
        // Only 1 reads back as true, so any other int gives false. The flags must be read in
        // exactly the order they were written.
        this.mAutoJoinAudio = in.readInt() == 1;
        this.mAutoStartVideo = in.readInt() == 1;
        mAutoRecordingEnabled = in.readInt() == 1;
        mHideRecordingCtrl = in.readInt() == 1;
        mIsInstantCall = in.readInt() == 1;
    }

    public static final Creator<MEPStartMeetOptions> CREATOR = new Creator<MEPStartMeetOptions>() {
        @Override
        public MEPStartMeetOptions createFromParcel(Parcel source) {
            return new MEPStartMeetOptions(source);
        }

        @Override
        public MEPStartMeetOptions[] newArray(int size) {
            return new MEPStartMeetOptions[size];
        }
    };
}
