/*
 * Turns meet tags into the integer codes that MeetFeatureConfig reads: 0 or 1 from a comparison or
 * a session-config flag, and 2 when nothing decides. During a meet in progress, each tag is looked
 * up with LiveMeetManager.findRosterNumber and compared with an expected string. Otherwise the
 * codes come from the session config of the "MeetSessionController" object.
 */
package galdaza;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

/**
 * Conference tag manager
 */
public class MeetTagManager {

    /**
     * Reused across calls during a meet and overwritten in full on each getTagSettings call, so a
     * reference a caller holds also changes.
     */
    private MeetTagValues cachedSettings;
    private static MeetTagManager instance;

    public static MeetTagManager getInstance() {
        if (instance == null) {
            instance = new MeetTagManager();
        }
        return instance;
    }

    /**
     * Clears the static singleton, so the next getInstance builds a new manager with no cached
     * values; this object keeps working but is no longer the one returned.
     */
    public void reset() {
        instance = null;
    }

    public static class MeetTagValues {
        public MeetTagValues() {
        }

        /**
         * Every field starts at 2, meaning no tag. buildFromSessionConfig sets eight of them;
         * withoutSharing, withoutShareFile, attendeeWithoutInvite, attendeeWithoutAnnotate,
         * withoutParticipant and attendeeWithoutVideo stay 2.
         */
        public int withoutAudio = 2;
        public int withoutVideo = 2;
        public int withoutSharing = 2;
        public int withoutShareFile = 2;
        public int withoutInvite = 2;
        public int attendeeWithoutInvite = 2;
        public int attendeeWithoutAnnotate = 2;
        public int withoutParticipant = 2;
        public int autoJoinAudio = 2;
        public int attendeeMuteOnEntry = 2;
        public int attendeeAudioWithoutUnmute = 2;
        public int attendeeWithoutVideo = 2;
        public int hostEnableUnmuteAll = 2;
        public int presenterEnableUnmuteAll = 2;
    }

    public MeetTagValues buildFromSessionConfig() {
        MeetSessionControllerImpl meetSessionControllerImpl;
        MeetTagValues build = new MeetTagValues();
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        // With no controller, or a controller without config, every field keeps the default 2.
        if (!(obj == null || ((MeetSessionControllerImpl) obj).getMeetSessionConfig() == null)) {
            meetSessionControllerImpl = (MeetSessionControllerImpl) obj;
            MeetSessionConfig meetSessionConfig = meetSessionControllerImpl.getMeetSessionConfig();
            // The code is 0 when either telephony or VoIP is on, and 1 only when both are off.
            build.withoutAudio = (meetSessionConfig.isTelephonyEnabled() || meetSessionConfig.isVoIPEnabled()) ? 0 : 1;
            build.withoutVideo = meetSessionConfig.isVideoEnabled() ? 0 : 1;
            build.withoutInvite = meetSessionConfig.isInviteParticipantEnabled() ? 0 : 1;
            build.autoJoinAudio = meetSessionConfig.isAutoJoinVoIPEnabled() ? 0 : 1;
            build.attendeeAudioWithoutUnmute = meetSessionConfig.isUnmuteByAttendeeEnabled() ? 0 : 1;
            build.attendeeMuteOnEntry = meetSessionConfig.isAttendeeJoinVoIPMutedEnabled() ? 0 : 1;
            build.hostEnableUnmuteAll = meetSessionConfig.isUnmuteByHostEnabled() ? 0 : 1;
            build.presenterEnableUnmuteAll = meetSessionConfig.isUnmuteByPresenterEnabled() ? 0 : 1;
        }
        return build;
    }

    /**
     * Returns 2 when the tag has no value, 0 when it equals value, and 1 otherwise. For example,
     * MEET_WITHOUT_AUDIO set to "0" and compared with "0" gives 0; set to "1" it gives 1; and
     * unset it gives 2. value must be non-null.
     */
    public int compareTag(String tagName, String value) {
        String tagValue = LiveMeetManager.getInstance().findRosterNumber(tagName, null);
        int result = 2;
        if (!TextUtils.isEmpty(tagValue)) {
            return value.equals(tagValue) ? 0 : 1;
        }
        return result;
    }

    public MeetTagValues getTagSettings() {
        // Outside a running meet, each call returns a new object and nothing is cached.
        if (!LiveMeetManager.getInstance().isMeetInProgress()) {
            return buildFromSessionConfig();
        }
        if (cachedSettings == null) {
            cachedSettings = new MeetTagValues();
        }
        this.cachedSettings.withoutAudio = isTagOff("MEET_WITHOUT_AUDIO");
        this.cachedSettings.withoutVideo = isTagOff("MEET_WITHOUT_VIDEO");
        this.cachedSettings.withoutSharing = isTagOff("MEET_WITHOUT_SHARING");
        this.cachedSettings.withoutShareFile = isTagOff("MEET_WITHOUT_SHARE_FILE");
        this.cachedSettings.withoutInvite = isTagOff("MEET_WITHOUT_INVITE");
        this.cachedSettings.attendeeWithoutAnnotate = isTagOff("MEET_ATTENDEE_WITHOUT_ANNOTATE");
        this.cachedSettings.attendeeWithoutInvite = isTagOff("MEET_ATTENDEE_WITHOUT_INVITE");
        // These tags are compared with "1" instead of "0", so a tag value of "1" maps to code 0.
        this.cachedSettings.withoutParticipant = compareTag("MEET_WITHOUT_PARTICIPANT", "1");
        this.cachedSettings.autoJoinAudio = compareTag("MEET_AUTO_JOIN_AUDIO", "1");
        this.cachedSettings.attendeeAudioWithoutUnmute = isTagOff("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE");
        this.cachedSettings.attendeeMuteOnEntry = compareTag("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");
        this.cachedSettings.attendeeWithoutVideo = isTagOff("MEET_ATTENDEE_WITHOUT_VIDEO");
        this.cachedSettings.hostEnableUnmuteAll = compareTag("MEET_HOST_ENABLE_UNMUTE_ALL", "1");
        this.cachedSettings.presenterEnableUnmuteAll = compareTag("MEET_PRESENTER_ENABLE_UNMUTE_ALL", "1");
        return this.cachedSettings;
    }

    public int isTagOff(String tagName) {
        return compareTag(tagName, "0");
    }
}
