/*
 * Declares the calls a meet screen must accept from its presenter. They cover the meet and session
 * lifecycle; host, lock and recording state; audio, video and camera controls; sharing; roster and
 * chat updates; invite and QR display; and error reports. Because it extends
 * Stopwatch.TickListener, an implementation also receives stopwatch ticks, and BaseView supplies
 * the shared view contract.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import androidx.annotation.Nullable;

import app.binder.model.RosterParticipant;
import app.callback.PresenceInteractor;
import app.util.Stopwatch;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.sdk2.meet.model.CallState;
import app.editor.ElementType2;

public interface MeetPageView extends BaseView, Stopwatch.TickListener {
    void onMeetEnded();

    void setHost(boolean isHost);

    void setLocked(boolean locked);

    void showSharing();

    void showNetworkError();

    void showQrCode();

    void showRetry();

    /**
     * Callers must catch MeetViewException, the one checked exception declared in this interface.
     */
    void setChatBadge(int count) throws MeetPageView.MeetViewException;

    /**
     * onFailure, onJoinFailed, onLeaveError, onAudioError and showRecordingError all report a
     * numeric status with a description, split by which operation failed.
     */
    void onFailure(int status, String desc);

    void showWaiting();

    void showBinder(UserBinder binder, BinderFolder folder);

    void showEndedView();

    void showControls();

    void hideShareView();

    void showParticipantList();

    void showRosterLoading();

    void updateVideoArea(RectF rect, ElementType2 type, boolean showVideo);

    void setVideoFrame(boolean visible, RectF frame);

    void refreshLayout();

    void showRejoin();

    void showInviteInfo(String title, String url);

    void setRecording(boolean recording);

    void showStartError(MeetError error);

    void setControlsState(boolean micState, boolean cameraState, boolean enabled);

    void showQualityInfo(String desc);

    void showChatMessage(String chatMessage);

    void setLayout(int layoutType);

    void showAlert(String title, PresenceInteractor.PresenceData data);

    void hideInviteInfo();

    void showControlsBar();

    void refreshMenu();

    /**
     * The error may be null, so implementations must handle a join failure that has no details.
     */
    void showJoinError(@Nullable MeetError exception);

    void showMeetError(MeetError e);

    void showDetail();

    void showRecordingError(int status, String desc);

    void hidePinVideo();

    void showStopDialog();

    void showRecordingIndicator();

    void setScreenShareEnabled(boolean enabled);

    void hideRejoin();

    void onMemberJoined(RosterParticipant member);

    void showMeetName(String name);

    void showMember(RosterParticipant member);

    void onJoinFailed(int status, String desc);

    void setCameraOn(boolean isCameraOn);

    void dismissDialog();

    void onLeaveError(int status, String desc);

    void onAudioError(int status, String desc);

    void showRecordingTip();

    void setAudioVideoState(boolean audioEnabled, boolean videoEnabled);

    void showPauseView();

    void onCallStarted();

    void onSessionReady();

    void hideWaiting();

    void setSpeakerVolume(int volume);

    void hideControls();

    void showMuteIndicator();

    void onShareStopped();

    void hideParticipantList();

    void hideShareButton();

    void hideQrCode();

    /**
     * Receives the SDK's CallState, while setRecordingState takes MeetingSdk.SessionState; the two
     * state types are distinct.
     */
    void onCallStateChanged(CallState callState);

    void setSpeakerOn(boolean speakerOn);

    void setOrgId(String orgId);

    void setRecordingState(MeetingSdk.SessionState state);

    void setAutoRecord(boolean autoRecord);

    /**
     * The checked exception thrown by setChatBadge; it carries only a message.
     */
    public static class MeetViewException extends Exception {
        public MeetViewException(String message) {
            super(message);
        }
    }
}
