/*
 * Decides, through static methods, whether each meet feature is available to the current user.
 * Many checks combine three sources: an app-level flag from AppConfig or a ConfigManager resource,
 * the MeetSessionConfig of the "MeetSessionController" object that ActionListenerManager keeps
 * under the live meet's session key, and a code from MeetTagManager. The tag codes follow one
 * convention: 2 means no tag, so the other sources decide; 0 also lets them decide; any other
 * value, such as 1, denies. When no session controller exists, each method falls back to its own
 * default, which is true for some features and false for others. Several checks build on others:
 * SMS invite needs isInviteAllowed and isMeetLinkShown, and auto-join audio needs isVoipAvailable.
 */
package galdaza;

import androidx.databinding.ObservableField;

import app.board.SessionManager;
import app.callback.ProfileInteractorImpl;
import config.AppConfig;
import app.config2.ConfigManager;
import app.util.UserCapUtil;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

/**
 * Feature configuration during meet service
 */
public class MeetFeatureConfig {

    /**
     * Starts false and is accessed only through isForcedOn and setForcedOn.
     */
    private static boolean forcedOn = false;

    /**
     * Created on the first getSettingsStore call and reused after that.
     */
    private static SettingsStore settingsStore = null;

    /**
     * Starts true and is returned by isDefaultAllowed; no method here assigns it.
     */
    private static boolean defaultAllowed = true;

    /**
     * Presence indicator on members list.
     * <p>
     * Enabled by default.
     */
    public static ObservableField<Boolean> userPresenceFlag =
            new ObservableField<>(Boolean.TRUE);


    /**
     * Show out-of-office only.
     * <p>False (default).
     */
    public static ObservableField<Boolean> showOooOnly =
            new ObservableField<>(Boolean.FALSE);

    /**
     * ANDed into every result of canDownloadFiles. It starts true and no method here assigns it,
     * so the download decision rests on the user-type resource flags.
     */
    private static boolean defaultVoice = true;
    /**
     * Enable/disable screen sharing.
     */
    public static boolean isVideoForAttendeeAllowed() {
        boolean shareFeature = AppConfig.getInstance().isShareScreenFeatureEnabled();
        int sharingTagSetting = MeetTagManager.getInstance().getTagSettings().withoutSharing;
        // Tag 2 (no tag) and tag 0 give the same answer: the screen-share feature flag AND the
        // shareScreenEnabled setting. Any other value, for example 1 when MEET_WITHOUT_SHARING
        // holds something other than "0", gives false.
        if (sharingTagSetting == 2) {
            return shareFeature && MeetSettingsHolder.getInstance().getSettings().shareScreenEnabled;
        }
        return shareFeature && sharingTagSetting == 0
                && MeetSettingsHolder.getInstance().getSettings().shareScreenEnabled;
    }

    /**
     * Enable/disable inviting by attendees.
     */
    public static boolean isFileShareAllowed() {
        // This result also requires isInviteAllowed, so when the host-level withoutInvite rule or
        // the session config turns inviting off, attendees cannot invite either, whatever their
        // own tag says.
        int attendeeInviteTagSetting = MeetTagManager.getInstance().getTagSettings().attendeeWithoutInvite;
        if (attendeeInviteTagSetting == 2) {
            return isInviteAllowed()
                    && MeetSettingsHolder.getInstance().getSettings().inviteForAttendee;
        }
        return isInviteAllowed()
                && MeetSettingsHolder.getInstance().getSettings().inviteForAttendee
                && attendeeInviteTagSetting == 0;
    }

    /**
     * Enable/disable sharing files in meet.
     */
    public static boolean isCallSupported() {
        // Combines the shareDocumentEnabled setting with isAddFileAllowed from the session config.
        // For example, MEET_WITHOUT_SHARE_FILE set to "0" gives code 0, so sharing is on only if
        // both flags are true.
        int shareFileTagSetting = MeetTagManager.getInstance().getTagSettings().withoutShareFile;
        if (shareFileTagSetting == 2) {
            return MeetSettingsHolder.getInstance().getSettings().shareDocumentEnabled && isAddFileAllowed();
        }
        return shareFileTagSetting == 0
                && MeetSettingsHolder.getInstance().getSettings().shareDocumentEnabled
                && isAddFileAllowed();
    }


    /**
     * Enable/disable annotation for participants.
     */
    public static boolean isRecordingAllowed() {
        // The enableAnnotateOfPartcipants setting decides; only a tag code other than 0 or 2 turns
        // it off.
        int annotateTagSetting = MeetTagManager.getInstance().getTagSettings().attendeeWithoutAnnotate;
        boolean annotateEnabled = MeetSettingsHolder.getInstance().getSettings().enableAnnotateOfPartcipants;
        if (annotateTagSetting == 2) {
            return annotateEnabled;
        }
        return annotateEnabled && annotateTagSetting == 0;
    }

    /**
     * Enable/disable recording during meet
     */
    public static boolean isRecordingSupported() {
        // With no user binder, recording is refused before any capability lookup.
        if (LiveMeetManager.getInstance().getUserBinder() == null) {
            return false;
        }

        // The user capability is always checked; the organisation capability is added only while a
        // meet is in progress.
        boolean isUserRecordingValid = UserCapUtil.isMeetRecordingAllowed();
        if (LiveMeetManager.isMeetInProgress()) {
            isUserRecordingValid = isUserRecordingValid && UserCapUtil.isOrgMeetRecordingAllowed();
        }

        // When the session controller exists, its config can still veto; without it, the
        // capability result stands.
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            return isUserRecordingValid && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isRecordingEnabled();
        }
        return isUserRecordingValid;
    }

    /**
     * Enable/disable screen clip during meet
     * <p>
     * default value is true;
     *
     */
    public static boolean isClipScreenAllowed() {
        boolean isClipMeetEnable;
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            isClipMeetEnable = ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isClipMeetScreenEnabled();
        } else {
            // With no session controller, screen clipping defaults to allowed.
            isClipMeetEnable = true;
        }
        return isClipMeetEnable;
    }

    /**
     * Enable/disable downloading files during meet
     */
    public static boolean canDownloadFilesInMeet() {
        // Adds no meet-specific rule; the answer depends only on user type and resource flags.
        return canDownloadFiles();
    }

    /**
     * Enable/disable inviting participants
     */
    public static boolean isInviteAllowed() {
        int inviteTagSetting = MeetTagManager.getInstance().getTagSettings().withoutInvite;
        // The session config's invite flag is read first and defaults to true without a
        // controller; the withoutInvite tag is then applied. For example, MEET_WITHOUT_INVITE set
        // to "0" gives code 0, so the session flag alone decides.
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        boolean inviteParticipantEnabled;
        if (obj != null) {
            inviteParticipantEnabled = ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isInviteParticipantEnabled();
        } else {
            inviteParticipantEnabled = true;
        }
        if (inviteTagSetting == 2) {
            return inviteParticipantEnabled;
        }
        return inviteParticipantEnabled && inviteTagSetting == 0;
    }

    /**
     * Enable/disable meet link.
     */

    public static boolean isMeetLinkShown() {
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        // The session config wins whenever a controller exists; otherwise the global
        // meetLinkEnabled setting is used.
        return obj != null ? ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isMeetLinkEnabled()
                : MeetSettingsHolder.getInstance().getSettings().meetLinkEnabled;
    }

    /**
     * SMS invite enabled
     */
    public static boolean isSmsInviteAllowed() {
        // Needs all three at once: inviting allowed, meet link shown, and the inviteViaSMS
        // setting.
        return isInviteAllowed() && isMeetLinkShown() && MeetSettingsHolder.getInstance().getSettings().inviteViaSMS;
    }

    /**
     * Enable/disable meetID.
     * <p>
     * default value is true.
     */
    public static boolean isMeetIdShown() {
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            return ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isMeetIDEnabled();
        }
        // With no session controller, the meet ID is shown.
        return true;
    }

    /**
     * Enable/disable adding files, as set by the meet session config.
     */
    public static boolean isAddFileAllowed() {
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            return ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isAddFileEnabled();
        }
        // With no session controller, adding files is allowed.
        return true;
    }

    /**
     * True unless the participants panel is disabled by tag or settings.
     */
    public static boolean isParticipantPanelHidden() {
        // Returns true when the settings do not disable the panel and the code is 2 or 0. The tag
        // is compared with "1", so during a meet MEET_WITHOUT_PARTICIPANT set to "1" gives 0 and
        // keeps this true, while any other non-empty value gives 1 and makes it false.
        int participantTagSetting = MeetTagManager.getInstance().getTagSettings().withoutParticipant;
        boolean panelDisabled = MeetSettingsHolder.getInstance().getSettings().participantPanelDisabled;
        if (participantTagSetting == 2) {
            return !panelDisabled;
        }
        return participantTagSetting == 0 && !panelDisabled;
    }

    /**
     * Enable/disable download files for internal and client users
     */
    public static boolean canDownloadFiles() {
        // Internal users are checked first and return at once, so a user reported as both internal
        // and client gets only the internal flag.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser()) {
            return ConfigManager.getInstance().isEnabled(R.bool.enable_download_for_internal_user) && defaultVoice;
        }
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isClientUser()) {
            return ConfigManager.getInstance().isEnabled(R.bool.enable_download_for_client_user) && defaultVoice;
        }
        return defaultVoice;
    }

    /**
     * Allow userPresence in meet
     */
    public static boolean isPresenceAllowed() {
        // True only when AppConfig presence is on and userPresenceFlag holds true; each call logs
        // the result at debug level.
        boolean isEnable =  (AppConfig.isPresenceEnabled() && userPresenceFlag.get()) ? true : false;
        Log.d("MXUIFeatureConfig", "isUserPresenceEnabled: {}", isEnable);
        return isEnable;
    }

    /**
     * Whether only the Out of Office indicator is shown
     */
    public static boolean isShowOooOnly() {
        // Mirrors showOooOnly and logs the value at debug level on every call.
        boolean isEnable = showOooOnly.get() ? true : false;
        Log.d("MXUIFeatureConfig", "isShowOOOOnly: {}", isEnable);
        return isEnable;
    }

    /**
     * Starts true and is read only through isForceDisabled.
     */
    private static boolean forceDisabled = true;

    public static boolean isForcedOn() {
        return forcedOn;
    }

    public static boolean isDefaultAllowed() {
        return defaultAllowed;
    }

    public static void setForcedOn(boolean forcedOn) {
        MeetFeatureConfig.forcedOn = forcedOn;
    }

    public static boolean isForceDisabled() {
        return forceDisabled;
    }


    /**
     * Unlike canDownloadFiles, the internal and client checks both run in turn, and either one can
     * deny. If neither denies, the chat manager decides, and the result is true when there is no
     * chat manager.
     */
    public static boolean canAddFileOverall() {
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser()) {
            if (!ConfigManager.getInstance().isEnabled(R.bool.enable_add_file_for_internal_user)) {
                Log.d("MXUIFeatureConfig", "canAddFile: enable_add_file_for_internal_user is false!");
                return false;
            }
        }
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isClientUser()) {
            if (!ConfigManager.getInstance().isEnabled(R.bool.enable_add_file_for_client_user)) {
                Log.d("MXUIFeatureConfig", "canAddFile: enable_add_file_for_client_user is false!");
                return false;
            }
        }
        return SessionManager.getInstance().getChatManager() == null ? true : SessionManager.getInstance().getChatManager().canAddFile();
    }

    /**
     * Lazily creates the store on first use; later calls return the same object.
     */
    public static SettingsStore getSettingsStore() {
        if (MeetFeatureConfig.settingsStore == null) {
            MeetFeatureConfig.settingsStore = new SettingsStore();
        }
        return MeetFeatureConfig.settingsStore;
    }

    /**
     * Always false.
     */
    public static boolean isLegacyFeatureFour() {
        return false;
    }

    /**
     * Always false.
     */
    public static boolean isLegacyFeatureFive() {
        return false;
    }

    /**
     * Auto-join requires VoIP first. Then the branding must not disable auto-join audio, the
     * session config, when present, must enable auto-join VoIP, and the tag must be 2 or 0.
     */
    public static boolean isAutoJoinVoipAllowed() {
        boolean allowed = true;
        if (!isVoipAvailable()) {
            return false;
        }
        boolean isAutoJoinMeetAudioAllowed = !AppConfig.getInstance().isAutoJoinMeetAudioDisabled();
        int autoJoinAudioTagSetting = MeetTagManager.getInstance().getTagSettings().autoJoinAudio;

        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");

        if (obj != null) {
            // With a controller, the result becomes false unless both the branding and the
            // session's auto-join VoIP flag are on.
            if (!(isAutoJoinMeetAudioAllowed && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isAutoJoinVoIPEnabled())) {
                allowed = false;
            }
            isAutoJoinMeetAudioAllowed = allowed;
        }

        // MEET_AUTO_JOIN_AUDIO is compared with "1", so during a meet a value of "1" gives code 0
        // and allows auto-join, and other values give 1 and deny it. Outside a meet the code is 0
        // when the session config enables auto-join VoIP.
        if (autoJoinAudioTagSetting == 2) {
            return isAutoJoinMeetAudioAllowed;
        }
        return isAutoJoinMeetAudioAllowed && autoJoinAudioTagSetting == 0;
    }

    public static boolean isAutoStartVideoAllowed() {
        boolean enabled;
        // Video must be usable first; auto start then follows the session config, and is false
        // when there is no controller.
        if (canUseVideo()) {
            Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (obj != null) {
                enabled = ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isAutoStartVideoEnabled();
            } else {
                enabled = false;
            }
            return enabled;
        }
        return false;
    }

    public static boolean isVoipAvailable() {
        // VoIP needs the user capability, which adds the organisation capability during a meet,
        // plus branding that shows meet audio. It also needs the session config's VoIP flag when a
        // controller exists, and a withoutAudio code of 2 or 0. For example, user allowed and
        // branding on but session VoIP off gives false.
        boolean voipAllowed = true;
        boolean meetAudioShown = AppConfig.getInstance().isMeetAudioShown();
        int audioTagSetting = MeetTagManager.getInstance().getTagSettings().withoutAudio;
        boolean isUserVoipAllowed = UserCapUtil.isMeetVoipAllowed();
        if (LiveMeetManager.isMeetInProgress()) {
            isUserVoipAllowed = isUserVoipAllowed && UserCapUtil.isOrgMeetVoipAllowed();
        }

        boolean isMeetVoipEnabled = isUserVoipAllowed && meetAudioShown;

        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            if (!(isMeetVoipEnabled && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isVoIPEnabled())) {
                voipAllowed = false;
            }
            isMeetVoipEnabled = voipAllowed;
        }

        Log.i("MXUIFeatureConfig", "hasVOIP bizPkg = " + isUserVoipAllowed + " branding = " + meetAudioShown + " tagSetting = " + audioTagSetting + " result = " + isMeetVoipEnabled);

        if (audioTagSetting == 2) {
            return isMeetVoipEnabled;
        }
        return isMeetVoipEnabled && audioTagSetting == 0;
    }

    public static boolean isTelephonyAvailable() {
        boolean result = false;
        // The disable_telephony resource short-circuits to false before any capability check or
        // logging.
        if (ConfigManager.getInstance().isEnabled(R.bool.disable_telephony)) {
            return false;
        }

        boolean isBrandingTelephonyEnabled = AppConfig.getInstance().isMeetTelephonyEnabled();
        // This reads the same withoutAudio tag that isVoipAvailable uses, so one audio tag gates
        // both VoIP and telephony.
        int telephonyTagSetting = MeetTagManager.getInstance().getTagSettings().withoutAudio;
        boolean isUserTelephonyAllowed = UserCapUtil.isMeetTelephonyAllowed();
        if (LiveMeetManager.isMeetInProgress()) {
            isUserTelephonyAllowed = isUserTelephonyAllowed && UserCapUtil.isOrgMeetTelephonyAllowed();
        }

        boolean isTelephonyEnabled = isUserTelephonyAllowed && isBrandingTelephonyEnabled;

        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            isTelephonyEnabled = isTelephonyEnabled && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isTelephonyEnabled();
        }

        Log.i("MXUIFeatureConfig",
                "hasTelephony bizPkg = " + isUserTelephonyAllowed + " branding = " + isBrandingTelephonyEnabled + " tagSetting = " + telephonyTagSetting
                        + " result = " + isTelephonyEnabled);

        // Code 2 returns the combined flag directly; otherwise the combined flag must be true and
        // the code must be 0.
        if (telephonyTagSetting == 2) {
            return isTelephonyEnabled;
        }
        if (isTelephonyEnabled) {
            result = true;
        }
        return result && telephonyTagSetting == 0;
    }

    public static boolean canUseVideo() {
        // Video needs the AppConfig user feature flag, the session config's video flag when a
        // controller exists, and a withoutVideo code of 2 or 0.
        boolean feature = AppConfig.getInstance().isUserFeatureEnabled();
        int videoTagSetting = MeetTagManager.getInstance().getTagSettings().withoutVideo;
        boolean allowed = true;

        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            if (!(feature && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isVideoEnabled())) {
                allowed = false;
            }
            feature = allowed;
        }

        if (videoTagSetting == 2) {
            return feature;
        }
        return feature && videoTagSetting == 0;
    }

    /**
     * Whether an attendee may turn on the camera.
     */
    public static boolean isCameraForAttendeeAllowed() {
        if (!canUseVideo()) {
            return false;
        }
        // Only an explicit code 1 denies; 0 and 2 both allow. Outside a running meet this code
        // stays 2, because buildFromSessionConfig does not set it.
        boolean allowed = MeetTagManager.getInstance().getTagSettings().attendeeWithoutVideo != 1;

        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            return allowed && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isActivateCameraByAttendeeEnabled();
        }
        return allowed;
    }

    public static boolean isLegacyFeatureOne() {
        return false;
    }

    public static boolean isLegacyFeatureTwo() {
        return false;
    }

    public static boolean isLegacyFeatureThree() {
        isVideoForAttendeeAllowed();
        return false;
    }

    public static boolean isRingCallEnabled() {
        // Reads the ring-call flag straight from AppConfig.
        return AppConfig.getInstance().ringCallEnabled();
    }

    /**
     * The int tag variable is reused as a flag, where 1 means allowed and 0 means denied. For
     * example, tag code 2 with no controller becomes 1, so the result is true. Tag code 1 with a
     * controller becomes 0, so the result is false.
     */
    public static boolean isAttendeeUnmuteAllowed() {
        boolean allowed = true;
        int attendeeAudioUnmuteTagSetting = MeetTagManager.getInstance().getTagSettings().attendeeAudioWithoutUnmute;

        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            if (!(attendeeAudioUnmuteTagSetting != 1 && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isUnmuteByAttendeeEnabled())) {
                allowed = false;
            }
            attendeeAudioUnmuteTagSetting = allowed ? 1 : 0;
        } else {
            // With no controller, any code other than 1 allows unmuting.
            attendeeAudioUnmuteTagSetting = attendeeAudioUnmuteTagSetting != 1 ? 1 : 0;
        }

        return attendeeAudioUnmuteTagSetting != 0;
    }

    public static boolean isAttendeeVoipMutedOnJoin() {
        boolean muted = false;
        boolean allowed = true;
        // Muting on join starts only when the code is 0. During a meet that means
        // MEET_ATTENDEE_AUDIO_MUTEONENTRY equals "1". Outside a meet it means the session config's
        // attendee-join-muted flag is on. Codes 1 and 2 leave attendees unmuted.
        int attendeeAudioMuteTagSetting = MeetTagManager.getInstance().getTagSettings().attendeeMuteOnEntry;

        if (attendeeAudioMuteTagSetting == 0) {
            muted = true;
        }


        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            // With a controller, its config must also enable attendee-join muting; otherwise the
            // result becomes false.
            if (!(muted && ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isAttendeeJoinVoIPMutedEnabled())) {
                allowed = false;
            }
            muted = allowed;
        }
        return muted;
    }

    public static boolean isAutoRecordingAllowed() {
        boolean isAllow;
        // Auto recording needs recording support first; it then follows the session config and is
        // false when there is no controller.
        if (!isRecordingSupported()) {
            return false;
        }
        Object obj = ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (obj != null) {
            isAllow = ((MeetSessionControllerImpl) obj).getMeetSessionConfig().isAutoRecordingEnabled();
        } else {
            isAllow = false;
        }
        return isAllow;
    }


    /**
     * Whether the meet has audio at all (VoIP or telephony; the withoutAudio tag gates both).
     */
    public static boolean isAudioAllowed() {
        // Short-circuits, so telephony is not checked, and not logged, when VoIP is already
        // available.
        return isVoipAvailable() || isTelephonyAvailable();
    }

    /**
     * Whether the host may unmute others (MEET_HOST_ENABLE_UNMUTE_ALL / the session config); only an
     * explicit "off" (1) denies.
     */
    public static boolean isHostUnmuteEnabled() {
        // During a meet the tag is compared with "1", so a value of "1" gives 0 and enables
        // unmuting, while any other non-empty value gives 1 and disables it.
        return MeetTagManager.getInstance().getTagSettings().hostEnableUnmuteAll != 1;
    }

    /**
     * Whether the presenter may unmute others (MEET_PRESENTER_ENABLE_UNMUTE_ALL / the session config).
     */
    public static boolean isPresenterUnmuteEnabled() {
        return MeetTagManager.getInstance().getTagSettings().presenterEnableUnmuteAll != 1;
    }

    /**
     * Whether I may unmute myself: always as host, else as the attendee rule says.
     */
    public static boolean isSelfUnmuteEnabled() {
        // The host check comes first, so the attendee rules are evaluated only for non-hosts.
        return LiveMeetManager.getInstance().isHost() || isAttendeeUnmuteAllowed();
    }

    /**
     * Whether a participant who is not the host may invite (= inviting by attendees).
     */
    public static boolean isGuestInviteEnabled() {
        // isFileShareAllowed carries the attendee-invite rule, including its dependency on
        // isInviteAllowed.
        return isFileShareAllowed();
    }

    public static boolean isAttendeeInviteEnabled() {
        // Same rule as isGuestInviteEnabled.
        return isFileShareAllowed();
    }

    public static boolean isHostInviteEnabled() {
        // The host uses the general invite rule, with no attendee-specific settings.
        return isInviteAllowed();
    }

    /**
     * Whether the meet may ring the user's phone (a telephony call to me).
     */
    public static boolean isCallMeEnabled() {
        // Both the telephony availability and the AppConfig ring-call flag must hold.
        return isTelephonyAvailable() && isRingCallEnabled();
    }
}
