package com.belrazo.sdk.meet.model;

import android.os.Parcelable;
import android.os.Parcel;
import android.os.Parcelable;
import com.belrazo.meetsdk.MeetingParticipant;
import app.binder.model.RosterParticipant;

/**
 * A participant of a running meet.
 */
public interface MeetParticipant extends Parcelable {
    /**
     * In the order of the roster's invite states.
     */
    enum MeetParticipantState {
        WAIT_FOR_RESPONSE,
        NO_RESPONSE,
        JOINED,
        LEFT;

        public static MeetParticipantState valueOf(int ordinal) {
            return values()[ordinal];
        }
    }

    /**
     * In the order of the roster's update types.
     */
    enum MeetParticipantUpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag;

        public static MeetParticipantUpdateType valueOf(int ordinal) {
            return values()[ordinal];
        }
    }


    String getOrgId();

    String getParticipantId();

    MeetParticipantState getState();

    String getUniqueId();

    MeetParticipantUpdateType getUpdateType();

    boolean isCameraOn();

    boolean isInTelephony();

    boolean isInVideo();

    boolean isInVoIP();

    boolean isPureTelephony();

    boolean isTelephonyMuted();

    boolean isVoipMuted();
}
