/*
 * Represents one meeting roster entry. Most values are read on demand from the entity's stored
 * fields by key, while state such as speaking, highlighted, hidden, layout index and a locally set
 * audio status lives only in this object. Once that audio status is set, it takes precedence over
 * the stored voip fields in isInVoipChannel, getVideoState, isVoipMuted and getAudioStatus.
 * getTeam keeps a TeamGroup cached between calls and rebuilds it when the stored team id changes.
 * Equality depends on the stored id field alone.
 */
package app.binder.model;

import android.text.TextUtils;

import app.binder.client.ApprovalStatus;
import app.board.helpers.NameUtils;
import util.StringUtils;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

public class RosterParticipant extends UserBase implements MeetingParticipant {

    /**
     * Invite states keyed by the numeric codes stored under invite_response; getInviteState
     * converts through fromCode.
     */
    public enum InviteState {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int code;

        InviteState(int c) {
            this.code = c;
        }

        /**
         * Linear scan over the four states; an unknown code, such as 7, yields WAIT_FOR_RESPONSE
         * rather than null.
         */
        public static InviteState fromCode(int c) {
            for (InviteState state : RosterParticipant.InviteState.values()) {
                if (state.getCode() == c)
                    return state;
            }
            return WAIT_FOR_RESPONSE;
        }

        public int getCode() {
            return code;
        }
    }

    public enum UpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag;
    }

    /**
     * Set through setAudioComponentStatus; while it stays null, the voip answers fall back to the
     * stored is_in_voip_session and is_voip_muted fields.
     */
    private VideoState audioComponentStatus = null;
    private boolean speaking;
    private boolean admitted;

    private boolean highlighted;
    private boolean hidden;
    /**
     * Cache for getTeam, replaced only when the stored team id differs from the cached one.
     */
    private TeamGroup team;
    private int layoutIndex = 0;

    public RosterParticipant(BinderSdk sdk, String id, String name) {
        super(id, name);
    }

    /**
     * Repeated calls with an unchanged team id return the same TeamGroup object; an empty id
     * clears the cache and returns null; a new id builds a group tagged with the client's org id.
     */
    public TeamGroup getTeam() {
        String roster_team = super.getString2("team");
        if (StringUtils.isEmpty(roster_team)) {
            team = null;
        } else {
            if (team == null || !roster_team.equals(team.getId())) {
                team = new TeamGroup();
                team.setId(roster_team);
                team.setObjectId(client.getOrgId());
            }
        }
        return team;
    }

    /**
     * Bits are tested lowest first, so only one type is reported when several are set. For
     * update_types 6, 6 & 1 is 0 and 6 & 2 is 2, giving Telephony. A value with only higher bits
     * set, such as 16, gives None.
     */
    public UpdateType getUpdateType() {
        int status = getInt("update_types");
        if (status == 0) {
            return UpdateType.None;
        } else if ((status & 0x01) == 1) {
            return UpdateType.Voip;
        } else if ((status & 0x02) == 2) {
            return UpdateType.Telephony;
        } else if ((status & 0x04) == 4) {
            return UpdateType.Video;
        } else if ((status & 0x08) == 8) {
            return UpdateType.Tag;
        }
        return UpdateType.None;
    }

    public ApprovalStatus getWaitingUserStatus() {
        return ApprovalStatus.fromCode(super.getInt("waiting_user_status"));
    }

    /**
     * Because of that bit order, a value of 5 (Voip and Video bits) reports Voip and counts as in
     * an audio call.
     */
    public boolean isInAudioCall(){
        UpdateType updateType = getUpdateType();
        return updateType == UpdateType.Voip || updateType == UpdateType.Telephony;
    }

    /**
     * The email field wins; display_email is read only when email is null or empty.
     */
    @Override
    public String getDisplayEmail() {
        String email = getEmail();
        if (!StringUtils.isEmpty(email)) {
            return email;
        }
        return super.getString2("display_email");
    }

    /**
     * Same fallback pattern: phone_number first, then display_phone_number.
     */
    @Override
    public String getDisplayPhoneNumber() {
        String phone = getPhoneNumber();
        if(!StringUtils.isEmpty(phone)) {
            return phone;
        }
        return super.getString2("display_phone_number");
    }

    /**
     * With a local audio status, another participant who is in telephony counts as off voip, and
     * otherwise any status other than None counts as on. Without one, other participants use the
     * stored is_in_voip_session flag, and the local user is reported as off voip.
     */
    public boolean isInVoipChannel() {
        if (audioComponentStatus != null) {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isMyself());
            if (!isMyself() && isInTelephonySession()) {
                return false;
            } else {
                return audioComponentStatus != VideoState.None;
            }
        } else {
            if(!isMyself()) {
                boolean is_in_voip_session = this.getBoolean("is_in_voip_session");
                Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + is_in_voip_session);
                return is_in_voip_session;
            } else {
                Log.i("SessionRoster", "isInVoipChannel: false");
                return false;
            }
        }
    }

    public void setAudioComponentStatus(VideoState audioComponentStatus) {
        this.audioComponentStatus = audioComponentStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
    }

    /**
     * Presence depends only on the video session flag; is_broadcast then picks camera on or off.
     */
    @Override
    public PresenceState getPresence() {
        if (this.isInVideoSession()) {
            return this.isBroadcast() ? PresenceState.InCameraOn
                    : PresenceState.InCameraOff;
        } else {
            return PresenceState.NotIn;
        }
    }

    /**
     * Reports None unless the participant is in telephony; inside telephony, is_telephone_muted
     * picks Mute or Unmute.
     */
    @Override
    public AudioState getAudioState() {
        if (!isInTelephonySession()) {
            return AudioState.None;
        }
        if (isTelephonyMuted()) {
            return AudioState.Mute;
        } else {
            return AudioState.Unmute;
        }
    }

    /**
     * Returns the voip audio state. A locally set status wins. Without one, the local user gets
     * None and other participants get Mute or Unmute from is_voip_muted.
     */
    @Override
    public VideoState getVideoState() {
        VideoState state = audioComponentStatus;
        if (state != null) {
            return state;
        }
        if(isMyself()) {
            return VideoState.None;
        }

        return getBoolean("is_voip_muted") ? VideoState.Mute
                : VideoState.Unmute;
    }


    /**
     * Only the stored id field is compared, with StringUtils.isEqual; other stored fields and
     * local state play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RosterParticipant that = (RosterParticipant) o;
        return util.StringUtils.isEqual(that.getParticipantId(), this.getParticipantId());
    }

    /**
     * Calls isInVoipChannel, so building this string also writes that method's log lines.
     */
    @Override
    public String toString() {
        return "[RosterId=" + getParticipantId() + ", identityId="
                + getUniqueId2() + ", email=" + getEmail()
                + ", isPresenter=" + this.isPresenter() + ", isHost="
                + this.isHost() + ", inviteState=" + this.getInviteState()
                + ", orgId=" + getOrgId() + ", ssrc=" + getSsrc()
                + ",isInVoip=" + isInVoipChannel()
                + ", audioStatus=" + this.getVideoState() + "]";
    }

    public InviteState getInviteState() {
        return InviteState.fromCode(getInt("invite_response"));
    }

    /** The roster's raw status code (20 = declined). */
    public int getStatusCode() {
        return getInt("status");
    }

    /**
     * Returns null when any argument is null; otherwise asks the SDK for the "id" value of this
     * user in the given session.
     */
    public static String findParticipantId(BinderSdk sdk, String sessionId,
                                           String userId) {
        if (sdk == null || sessionId == null || userId == null) {
            return null;
        }
        return sdk.getAccessToken(sessionId, userId, "id");
    }

    public long getSsrc() {
        return this.getLong("ssrc");
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isPhoneEmpty() {
        return TextUtils.isEmpty(getUserId());
    }

    public boolean isHost() {
        return this.getBoolean("is_host");
    }

    public boolean isInTelephonySession() {
        return this.getBoolean("is_in_telephony_session");
    }

    public boolean isInVideoSession() {
        return this.getBoolean("is_in_video_session");
    }

    public boolean isPresenter() {
        return this.getBoolean("is_presenter");
    }

    public boolean isPureTelephonyRoster() {
        return this.getBoolean("is_pure_telephony_roster");
    }

    /**
     * Reads the same isonline field as isUserOnline and isActive.
     */
    public boolean isOnline() {
        return this.getBoolean("isonline");
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isTeam() {
        return this.getBoolean("is_team");
    }

    public boolean isBroadcast() {
        return this.getBoolean("is_broadcast");
    }

    @Override
    public String getPhoneNumber() {
        return this.getString2("phone_number");
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setLayoutIndex(int layoutIndex) {
        this.layoutIndex = layoutIndex;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String getName2() {
        return this.getString2("name");
    }

    @Override
    public String getEmail() {
        return this.getString2("email");
    }

    @Override
    public String getFirstName() {
        return this.getString2("first_name");
    }

    @Override
    public String getLastName() {
        return this.getString2("last_name");
    }

    /**
     * The name field is passed as the last argument only when id is non-empty; otherwise an empty
     * string is passed in its place.
     */
    @Override
    public String getName() {
        return NameUtils.formatDisplayName(getFirstName(), getLastName(), getEmail(), getPhoneNumber(), TextUtils.isEmpty(id)?"":getName2());
    }

    @Override
    public String getOrgId() {
        return this.getString2("org_id");
    }

    @Override
    public String getParticipantId() {
        return this.getString2("id");
    }

    @Override
    public boolean isMyself() {
        return this.getBoolean("is_myself");
    }

    public boolean isTelephonyMuted() {
        return this.getBoolean("is_telephone_muted");
    }

    /**
     * Goes through getVideoState, so a locally set Mute counts even if is_voip_muted is false.
     */
    public boolean isVoipMuted() {
        return getVideoState() == VideoState.Mute;
    }

    @Override
    public boolean isUserOnline() {
        return this.getBoolean("isonline");
    }

    public String getUniqueId2() {
        return this.getString2("unique_id");
    }

    public long getParticipantNumber() {
        return super.getLong("participant_number");
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }

    /**
     * These accessors only delegate to the methods above and add no logic of their own.
     */
    public boolean isVoipJoined() {
        return isInVoipChannel();
    }

    public boolean isTelephonyJoined() {
        return isInTelephonySession();
    }

    /** In the meet: answered the invitation by joining. */
    public boolean isJoined() {
        return getInviteState() == InviteState.JOINED;
    }

    public boolean isActive() {
        return isOnline();
    }

    public InviteState getState() {
        return getInviteState();
    }

    public ApprovalStatus getApprovalStatus() {
        return getWaitingUserStatus();
    }

    /** The audio state set locally, None until known. */
    public VideoState getAudioStatus() {
        // Unlike getVideoState, this never reads is_voip_muted, so a participant with no local
        // status reads as None.
        return audioComponentStatus != null ? audioComponentStatus : VideoState.None;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public void setAdmitted(boolean admitted) {
        this.admitted = admitted;
    }

    /**
     * Stored flags read on demand, so each call reflects the entity's current fields.
     */
    public boolean isCallInvitee() {
        return this.getBoolean("is_call_invitee");
    }

    public boolean isGlobalPinned() {
        return this.getBoolean("is_global_pinned");
    }

    public String getRosterId() {
        return getParticipantId();
    }

    public int getRosterType() {
        return this.getInt("roster_type");
    }

    public String getPictureUrl() {
        return getPicture();
    }
}
