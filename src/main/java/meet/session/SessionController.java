package meet.session;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetingSdk;

import app.callback.LiveSessionInteractor;

public interface SessionController {

    /**
     * Enumeration for session states.
     */
    enum SessionState {
        /**
         * Stopped state.
         */
        STOPPED(0x0),
        /**
         * Started state.
         */
        STARTED(0xa),
        /**
         * Paused state.
         */
        PAUSED(0x14),
        /**
         * Resumed state.
         */
        RESUMED(0x1e);

        /**
         * Wire values step by ten: 0x0, 0xa, 0x14 and 0x1e are 0, 10, 20 and 30.
         */
        final int value;

        SessionState(int _v) {
            value = _v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values map to STOPPED instead of throwing; for example, fromValue(5) returns
         * STOPPED.
         */
        public static SessionState fromValue(int type) {
            for (SessionState t : values()) {
                if (t.getValue() == type)
                    return t;
            }
            return STOPPED;
        }
    }

    interface SessionStateListener {


        void onSessionStarted(MeetingSdk session);

        void onSessionProgress(MeetingSdk session, long time);

        void onSessionStopped(MeetingSdk session);

    }

    interface LifecycleCallbacks {

        void onResume();

        void onPause();
    }

    interface SessionEndListener {

        void onSessionEnded();

        /**
         * MeetSessionManager queues the given session as a ghost session so that it can be left or
         * ended later.
         */
        void onSessionEndFailed(MeetingSdk.GhostSession session, int errorCode, String errorMessage);

    }

    /**
     * Gets current state of the session.
     */
    LiveSessionInteractor getState();


    /**
     * Plain mutable fields with no validation. sessionId is the server-side session key.
     */
    class BaseSessionConfig {
        /**
         * Topic of the session.
         */
        public String topic;
        /**
         * The unique session key identifier at server side.
         */
        public String sessionId;
        /**
         * Indicates whether recording is enabled by default when joining the session.
         */
        public boolean autoRecordEnabled;
    }

    /**
     * Passed as-is to the session join, and written to the log when a join starts.
     */
    class SessionConfig extends BaseSessionConfig {
        /**
         * Username displayed in the roster list.
         */
        public String username;
        /**
         * Email displayed in the roster list.
         */
        public String email;

        /**
         * Extra key item.
         */
        public String extraKey;

        /**
         * Base binder id.
         */
        public String originalBinderId;

        /**
         * Meet binder id
         */
        public String meetBinderId;

        /**
         * Indicates if is uc call.
         */
        public boolean isUCCall;

        /**
         * Indicate whether the session use audio connect.
         */
        public boolean isAudioCall;

        /**
         * Personal room binder.
         */
        public UserBinder personalRoom;

        /**
         * Indicates whether the video is disabled.
         */
        public boolean isVideoDisabled;

        public boolean allVideoOn;

        /**
         * Determines whether host's video is displayed or not.
         */
        public boolean hostVideoOn;

        /**
         * Determines whether participants' video are displayed or not.
         */
        public boolean participantVideoOn;

        /**
         * Indicates whether only the host can unmute participants.
         */
        public boolean hostMuteParticipantOn;

        /**
         * Indicates whether hide recording control when joining the session.
         */
        public boolean hideRecordingCtrl;

        /**
         * Indicate whether join session is from rejoin
         */
        public boolean isRestart;

        /**
         * Extras of the call request that started the session.
         */
        public Bundle extras;

        /**
         * Lists every field except extraKey, under the label MxSessionConfig.
         */
        @Override
        public String toString() {
            return "MxSessionConfig{" +
                    "topic='" + topic + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", autoRecordEnabled=" + autoRecordEnabled +
                    ", username='" + username + '\'' +
                    ", email='" + email + '\'' +
                    ", originalBinderId='" + originalBinderId + '\'' +
                    ", meetBinderId='" + meetBinderId + '\'' +
                    ", isUCCall=" + isUCCall +
                    ", isAudioCall=" + isAudioCall +
                    ", personalRoom=" + personalRoom +
                    ", isVideoDisabled=" + isVideoDisabled +
                    ", allVideoOn=" + allVideoOn +
                    ", hostVideoOn=" + hostVideoOn +
                    ", participantVideoOn=" + participantVideoOn +
                    ", hostMuteParticipantOn=" + hostMuteParticipantOn +
                    ", hideRecordingCtrl=" + hideRecordingCtrl +
                    ", isRestart=" + isRestart +
                    '}';
        }
    }
}
