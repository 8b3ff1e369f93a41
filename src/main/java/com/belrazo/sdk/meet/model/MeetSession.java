/*
 * Declares the live meet session a caller works with once a meet has started or been joined.
 * Actions such as ending, inviting, sharing, audio and video report their result through an
 * ApiCallback passed with each call. Ongoing events reach the caller through one EventListener per
 * event kind, given through the setter methods, several of which carry the enum values declared at
 * the bottom. Because the type extends Parcelable, every implementation must also be writable to
 * an Android Parcel.
 */
package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;

import java.util.List;

public interface MeetSession extends Parcelable {

    public void endOrLeaveMeet(ApiCallback<String> completionListener);

    public void forceEndMeet(@NonNull ApiCallback<String> completionListener);

    public Meet getMeet();

    public List<MeetParticipant> getParticipants();

    /**
     * Invites existing users; the overload below instead takes a meet ID and a list of e-mail
     * strings.
     */
    public void inviteParticipants(List<User> users, ApiCallback<Void> completionListener);

    public void inviteParticipants(String meetId, List<String> emailList, ApiCallback<Void> completionListener);

    public void startScreenSharing(ApiCallback<Void> completionListener);

    public void startFileSharing(String fileId, ApiCallback<Void> completionListener);

    public void startWhiteBoardSharing(String whiteBoardId, ApiCallback<Void> completionListener);

    public void turnOnSpeaker(boolean isOn);

    public void joinVoIP(boolean muteMyVoice, ApiCallback<Void> completionListener);

    public void leaveVoIP();

    public void startVideo(int windowId, ApiCallback<Void> completionListener);

    public void cleanup();

    /**
     * The listener receives the recording URL as a plain String.
     */
    void setOnRecordingUrlReadyEventListener(EventListener<String> onRecordingUrlReadyEventListener);

    void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> onMeetWillExpiredEventListener);

    /**
     * The will-expire listener gets a MeetExpiredData object, while this one only gets an Integer.
     */
    void setOnMeetExpiredEventListener(EventListener<Integer> onMeetExpiredEventListener);

    void setOnMeetEndedEventListener(EventListener<Void> onMeetEndedEventListener);

    void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> onParticipantJoinedEventListener);

    void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> onParticipantUpdatedEventListener);

    void setOnParticipantLeftEventListener(EventListener<MeetParticipant> onParticipantLeftEventListener);

    void setOnUsersInvitedEventListener(EventListener<List<User>> onUsersInvitedEventListener);

    void setOnVoIPStateEventListener(EventListener<VoIPState> onVoIPStateEventListener);

    void setOnVideoStateEventListener(EventListener<VideoState> onVideoStateEventListener);

    void setOnReconnectEventListener(EventListener<ReconnectState> onReconnectEventListener);

    void setOnScreenShareStateEventListener(EventListener<ScreenShareState> onScreenShareStateEventListener);

    /**
     * Values delivered to the listener set through setOnVideoStateEventListener.
     */
    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum VoIPState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    /**
     * Values delivered to the listener set through setOnReconnectEventListener; four states,
     * unlike the two-state enums around it.
     */
    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    enum ScreenShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }
}
