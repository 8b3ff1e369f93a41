package com.belrazo.sdk2.meet;

import com.belrazo.meetsdk.CameraController;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.model.CallState;

import java.util.List;

/**
 * Contract for a two-party call that can be switched into a full meet.
 */
public interface CallSession {

    /**
     * Two-party threshold. hangup force-ends at exactly 2 rosters, leaveIfAlone acts below 2
     * joined, and setEventListener treats more than 2 joined as a started meet.
     */
    int MAX_PARTICIPANT_COUNT = 2;
    int CALL_TYPE_AUDIO = 0;
    int CALL_TYPE_PBX = 1;
    int CALL_TYPE_NONE = 2;

    /**
     * Returns null once the session has been released.
     */
    MeetSession getMeetSession();

    /**
     * Get the participant of the other side.
     *
     * @return The Android User Object of the other side.
     */
    User getPeer();

    /**
     * Check whether the session is in call.
     *
     * @return true if in call.
     */
    boolean isInCall();

    /**
     * Get the meet associated to the call session.
     *
     * @return the meet object
     */
    Meet getMeet();

    /**
     * Get the state of the current call session. Please see {@link CallState}
     * for the details of each state.
     *
     * @return the current call state
     */
    CallState getCallState();

    /**
     * Set the event listener for the call.
     *
     * @param listener The event listener.
     */
    void setEventListener(EventListener listener);

    /**
     * Hang up the call.
     *
     * @param listener. The callback handler of invoke success or fail.
     */
    void hangup(ApiCallback<String> listener);

    /**
     * Send the invitation to PBX if needed.
     *
     * @param listener. The callback handler.
     */
    void sendInvitation(ApiCallback<Void> listener);

    /**
     * Send the DTMF code to PBX.
     *
     * @param code the DTMF code
     */
    void sendDtmfCode(char code);

    /**
     * Mute the call, no one else hear you
     *
     * @param mute     mute or un mute the call
     * @param listener The completion listener.
     */
    void mute(boolean mute, ApiCallback<Void> listener);

    /**
     * Invites the given users. On success the session switches to a meet before the listener is
     * called.
     */
    void addUsers(List<User> users, ApiCallback<MeetSession> listener);

    /**
     * Begin to share current screen.
     *
     * @param listener The completion listener.
     */
    void startScreenSharing(final ApiCallback<MeetSession> listener);

    /**
     * Share file with other participants in the call.
     *
     * @param filePath The file path to already be downloaded.
     * @param listener The completion listener.
     */
    void startFileSharing(String filePath, ApiCallback<MeetSession> listener);

    /**
     * Begin to send my video, the camera just opened
     *
     * @param source   use front or back camera
     * @param listener The completion listener.
     */
    void startMyVideo(CameraController.CameraFacing source, ApiCallback<MeetSession> listener);

    /**
     * Start whiteboard sharing
     *
     * @param listener The completion listener.
     */
    void startWhiteboardSharing(ApiCallback<MeetSession> listener);

    /**
     * Switch the call session to a meet session.
     */
    void switchToMeet();

    /**
     * Listener for call session event.
     */
    interface EventListener {

        void onCallSessionEnded(CallSession session);

        void onCallSessionReconnecting(CallSession session);

        void onCallSessionReconnected(CallSession session);

        void onCallSessionReconnectFailed(CallSession session);

        void onCallStateChanged(CallState state);

        void onMeetStarted(CallSession session, MeetSession meetSession);

        void onPeerUpdated();
    }
}
