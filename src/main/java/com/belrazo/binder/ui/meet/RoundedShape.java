package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import app.binder.model.RosterParticipant;
import app.callback.PresenceInteractor;
import app.share.ScreenInfo;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.sdk2.meet.model.CallState;

/**
 * The live meet or call screen as MeetPresenter drives it (common.AbsMeetFragment implements it).
 */
public interface RoundedShape extends BaseView {

    /** Thrown when the chat badge can't be shown. */
    class BadgeException extends Exception {
        public BadgeException(String message) {
            super(message);
        }
    }

    void setChatBadge(int count) throws BadgeException;

    void setTopic(String topic);

    void setMeetUrl(String url);

    void setOrgId(String orgId);

    void setLayout(int layout);

    void refreshState();

    void setRecordingState(MeetingSdk.RecordingState state);

    void updateHostState(boolean isHost);

    void updateMyRoster(RosterParticipant self);

    void updatePresenter(RosterParticipant presenter);

    void updateLockState(boolean locked);

    void setHostControlsEnabled(boolean enabled);

    void onRoleChanged();

    void onPresenterChanged();

    void onMeetEnded();

    void showMeetEnded();

    void onCallStateChanged(CallState state);

    void setPeerName(String name);

    void setPeerAvatar(String avatarUrl, String initials);

    void showPresenceDialog(String name, PresenceInteractor.PresenceData presence);

    void onParticipantJoined();

    void showMultipleParticipants();

    void onInvitationSent();

    void showInviteError(int code, String message);

    // audio
    void showAudioJoining();

    void hideAudioJoining();

    void showAudioError(MeetError error);

    void showAudioDisconnected(MeetError error);

    void setAudioConnected(boolean connected);

    void setAudioReconnecting(boolean reconnecting);

    void onAudioDeviceChanged(boolean speaker, boolean headset, boolean bluetooth);

    // video
    void setVideoOptionsVisible(boolean visible);

    void showVideoError(int code, String message);

    // sharing
    void setSharingControlsVisible(boolean visible);

    void showScreenShare();

    void showFileShare();

    void showQuaraRa();

    void onShareStarted();

    void onShareSessionStarted();

    void onSharePaused();

    void onShareResumed();

    void onShareFailed();

    void showShareConflict();

    void showShareError(MeetError error);

    void showSharingEnded();

    void updateScreenShareRegion(RectF region, ScreenInfo screen, boolean fullScreen);

    void onShareRegionCleared();

    void setShareFullScreen(boolean fullScreen, RectF region);

    void showFileLimitExceeded();

    void showAnnotationToolbar();

    void hideAnnotationToolbar();

    void onAnnotatorUpdated(Annotator annotator);

    void showRemoteControl();

    void hideRemoteControl();

    // files
    void showFilesAdded();

    void showFilesError(int code, String message);

    void showCopyProgress();

    void showCopyError();

    void onFilesCopied(UserBinder binder, BinderFolder folder);

    void showLoadBinderError();

    // messages
    void showMessage(int resId);

    void showMeetError(int code, String message);

    void showErrorDialog(int code, String message);

    void showChatPanel();

    void showNoticeBar();

    void hideNoticeBar();
}
