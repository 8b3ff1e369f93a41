// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The base of a meeting session (meet.session.MeetSessionCore extends it) and the types its
// listeners and callers name.
package com.belrazo.meetsdk;

public abstract class MeetingSdk {

    /** A component of a meeting. */
    public enum MeetingMode {
        Audio, Video, Chat, ScreenShare, FilePresenting, QuaraRa
    }

    /** State of a session's recording as the engine reports it. */
    public enum SessionState {
        Stopped, Started, Paused
    }

    /** Recording state of the meeting. */
    public enum RecordingState {
        None, Recording, Paused
    }

    /** A session that could not be left or ended; left later when the network is back. */
    public static class GhostSession {
        public final boolean isHost;
        public final long time;
        public final String sessionId;

        public GhostSession(boolean isHost, long time, String sessionId) {
            this.isHost = isHost;
            this.time = time;
            this.sessionId = sessionId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GhostSession && sessionId != null && sessionId.equals(((GhostSession) o).sessionId);
        }

        @Override
        public int hashCode() {
            return sessionId == null ? 0 : sessionId.hashCode();
        }

        @Override
        public String toString() {
            return "GhostSession{" + sessionId + ", host=" + isHost + ", time=" + time + '}';
        }
    }

    /** Events of a running session. */
    public interface MeetingSdkListener {
        void onSharingStarted(MeetingSdk session, MeetingMode type);

        void onSessionStartReconnecting(MeetingSdk session);

        void onSharingStopped(MeetingSdk session, MeetingMode type);

        void onParticipantJoined(MeetingSdk session, MeetingParticipant participant);

        void onRecordingStatusChanged(MeetingSdk session, SessionState state);

        void onParticipantLeft(MeetingSdk session, MeetingParticipant participant);

        void onParticipantUpdated(MeetingSdk session, MeetingParticipant participant);

        void onSessionReconnectTimeout(MeetingSdk session);

        void onConnectionChanged(boolean connected);

        void onSessionReconnected(MeetingSdk session);

        void onSessionEnded(MeetingSdk session);
    }
}
