/*
 * Presents one RosterParticipant as a meet participant. The unique id, participant id and org id
 * are copied at construction, while state, update type, presence and the audio and video flags are
 * read from the held roster on each call. Participant enums are obtained by passing the ordinal of
 * the roster's enum to the participant enum's valueOf(int). Parcelling carries only the roster's
 * id and object id, and equality and hash code follow the roster.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.sdk.meet.model.MeetParticipant;

import app.binder.model.RosterParticipant;

public class MeetParticipantImpl implements MeetParticipant {

    private final String uniqueId;
    private final String participantId;
    private final String orgId;

    private MeetParticipantState state;

    private final RosterParticipant sessionRoster;

    public static final Parcelable.Creator<MeetParticipantImpl> CREATOR =
            new Parcelable.Creator<MeetParticipantImpl>() {
                @Override
                public MeetParticipantImpl createFromParcel(Parcel source) {
                    String id = source.readString();
                    String objectId = source.readString();
                    // The first constructor argument is null and the id and object id follow, read
                    // in the order writeToParcel writes them; the rebuilt participant holds
                    // nothing else from the original roster.
                    RosterParticipant sessionRoster = new RosterParticipant(null, id, objectId);
                    return new MeetParticipantImpl(sessionRoster);
                }

                @Override
                public MeetParticipantImpl[] newArray(int size) {
                    return new MeetParticipantImpl[size];
                }
            };

    public MeetParticipantImpl(RosterParticipant sessionRoster) {
        this.participantId = sessionRoster.getParticipantId();
        this.uniqueId = sessionRoster.getUniqueId();
        this.orgId = sessionRoster.getOrgId();
        // The state is captured here from the invite state's ordinal, but getState recomputes it
        // from the roster on each call.
        this.state = MeetParticipantState.valueOf(sessionRoster.getInviteState().ordinal());
        this.sessionRoster = sessionRoster;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeetParticipantImpl that = (MeetParticipantImpl) o;
        // Two participants are equal exactly when their rosters are equal, consistent with
        // hashCode below.
        return sessionRoster.equals(that.sessionRoster);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionRoster.getId());
        dest.writeString(sessionRoster.getObjectId());
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getParticipantId() {
        return participantId;
    }

    public RosterParticipant getSessionRoster() {
        return sessionRoster;
    }

    @Override
    public MeetParticipantState getState() {
        // Converts the roster's current invite state by ordinal, so a change in the roster shows
        // up without rebuilding this object.
        return MeetParticipantState.valueOf(sessionRoster.getInviteState().ordinal());
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public MeetParticipantUpdateType getUpdateType() {
        // The update type is converted by ordinal, in the same way as the state.
        return MeetParticipantUpdateType.valueOf(sessionRoster.getUpdateType().ordinal());
    }

    @Override
    public int hashCode() {
        return sessionRoster.hashCode();
    }

    @Override
    public boolean isCameraOn() {
        // The camera counts as on only when the presence is exactly InCameraOn; any other presence
        // gives false.
        return sessionRoster.getPresence() == MeetingParticipant.PresenceState.InCameraOn;
    }

    @Override
    public boolean isInTelephony() {
        return sessionRoster.isInTelephonySession();
    }

    @Override
    public boolean isInVideo() {
        return sessionRoster.isInVideoSession();
    }

    @Override
    public boolean isInVoIP() {
        return sessionRoster.isInVoipChannel();
    }

    @Override
    public boolean isPureTelephony() {
        return sessionRoster.isPureTelephonyRoster();
    }

    @Override
    public boolean isTelephonyMuted() {
        return sessionRoster.isTelephonyMuted();
    }

    @Override
    public boolean isVoipMuted() {
        return sessionRoster.isVoipMuted();
    }

    @Override
    public String toString() {
        // Only the unique id and the participant id are printed, under the label "User".
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mParticipantId='" + participantId + '\'' +
                '}';
    }
}
