/*
 * Keeps one process-wide MeetSettings object of plain boolean flags, created on the first
 * getInstance call. getSettings returns it by reference, so a change made through it is seen by
 * every later reader, such as MeetFeatureConfig's checks.
 */
package galdaza;

/**
 * Global meet settings
 */

public class MeetSettingsHolder {

    /**
     * Set on the first getInstance call and kept from then on.
     */
    private static MeetSettingsHolder instance;
    private MeetSettings settings;

    /**
     * Public, so code can also build holders apart from the shared one; each holder starts with
     * its own default MeetSettings.
     */
    public MeetSettingsHolder() {
        settings = new MeetSettings();
    }

    public static MeetSettingsHolder getInstance() {
        if (instance == null) {
            instance = new MeetSettingsHolder();
        }
        return instance;
    }

    /**
     * Returns the live object rather than a copy; writes to its fields take effect immediately for
     * all readers.
     */
    public MeetSettings getSettings() {
        return settings;
    }

    /**
     * Configurable meet feature settings
     */
    public static class MeetSettings {

        //Audio
        public boolean telephonyEnabled = true;
        /**
         * All flags are public and mutable; their initial values are the defaults
         * MeetFeatureConfig sees until something assigns them.
         */
        public boolean voiceIPEnabled = true;

        //video
        public boolean videoEnabled = true;

        //share
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;

        //Invite
        public boolean inviteParticipants = true;
        /**
         * ANDed into isFileShareAllowed, so turning it off blocks attendee invites regardless of
         * tags.
         */
        public boolean inviteForAttendee = true;
        public boolean inviteViaSMS = true;

        //Meet link
        public boolean meetLinkEnabled = true;
        /**
         * Read by isRecordingAllowed as the annotation permission for participants.
         */
        public boolean enableAnnotateOfPartcipants = true;

        //Participants
        @Deprecated
        public boolean hasParticipantsList = true;
        public boolean chatDisabled = false;
        /**
         * Setting this to true makes isParticipantPanelHidden return false for every tag code.
         */
        public boolean participantPanelDisabled = false;

        public boolean ringCallEnabled = true;
        public boolean hideMeetID = false;

        /**
         * Prints every field on one line, including the private ones declared below; the output
         * ends with "," before "]".
         */
        @Override
        public String toString() {
            return MeetSettings.class.getSimpleName() + "[" + "telephonyEnabled=" + telephonyEnabled + ",voiceIPEnabled=" + voiceIPEnabled + ",videoEnabled=" + videoEnabled
                    + ",shareScreenEnabled=" + shareScreenEnabled + ",shareDocumentEnabled=" + shareDocumentEnabled + ",meetRecordingEnabled=" + meetRecordingEnabled
                    + ",scheduleMeetEnabled=" + scheduleMeetEnabled + ",autoJoinVOIP=" + autoJoinVOIP + ",autoStartVideo=" + autoStartVideo
                    + ",inviteParticipants=" + inviteParticipants + ",inviteForAttendee=" + inviteForAttendee + ",inviteViaSMS=" + inviteViaSMS
                    + ",inviteViaEmail=" + inviteViaEmail + ",meetLinkEnabled=" + meetLinkEnabled + ",enableAnnotateOfPartcipants=" + enableAnnotateOfPartcipants
                    + ",hasParticipantsList=" + hasParticipantsList + ",attendeeJoinMeetMuted=" + attendeeJoinMeetMuted + ",hasUnmuteForAttendee=" + hasUnmuteForAttendee
                    + ",hasVideoForAttendee=" + hasVideoForAttendee + ",unMuteAttendeeForHostEnabled=" + unMuteAttendeeForHostEnabled + ",unMuteAttendeeForPresenter=" + unMuteAttendeeForPresenter
                    + ",supportMeetFloatMode=" + supportMeetFloatMode + ",clipMeetScreenEnabled=" + clipMeetScreenEnabled + ",saveMeetFileEnabled=" + saveMeetFileEnabled
                    + ",chatDisabled=" + chatDisabled + ",participantPanelDisabled=" + participantPanelDisabled + ",ringCallEnabled=" + ringCallEnabled
                    + ",hideMeetID=" + hideMeetID + "," + "]";
        }

        /**
         * Private with no accessor, so it appears only in toString.
         */
        private boolean scheduleMeetEnabled = false;

        public boolean autoJoinVOIP = false;
        public boolean autoStartVideo = false;

        /**
         * Private with no accessor, so it appears only in toString.
         */
        private boolean inviteViaEmail = true;

        public boolean attendeeJoinMeetMuted = false;
        public boolean hasUnmuteForAttendee = true;
        public boolean hasVideoForAttendee = true;

        public boolean unMuteAttendeeForHostEnabled = false;

        public boolean unMuteAttendeeForPresenter = false;
        public boolean supportMeetFloatMode = true;

        public boolean clipMeetScreenEnabled = true;

        public boolean saveMeetFileEnabled = true;

    }

}
