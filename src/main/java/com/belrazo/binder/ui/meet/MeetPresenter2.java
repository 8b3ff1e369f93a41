/*
 * Declares what a meet page presenter offers. It is a Presenter bound to MeetPageView and exposes
 * meet control (start, finish, end), audio and video switching, sharing, roster and binder access,
 * and state queries that the view can call.
 */
package com.belrazo.binder.ui.meet;

import android.net.Uri;

import androidx.annotation.Nullable;

import app.binder.model.BoardUser;
import app.binder.model.BotVariant;
import app.binder.model.RosterParticipant;
import app.media.MediaProcessTask;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.meetsdk.Callback;
import meet.session.SessionController;

import java.util.List;

public interface MeetPresenter2<T> extends Presenter<MeetPageView, Void> {
    void endMeet();

    void startVideo();

    boolean isConnected();

    /**
     * joinAudio and connectAudio report completion through the meet SDK's Callback, not the
     * app-level callback type.
     */
    void joinAudio(Callback<Void> callback);

    RosterParticipant getMeetSession();

    void refresh();

    /**
     * Accepts null when the caller does not need to hear of completion.
     */
    void finishSession(@Nullable Callback<Void> callback);

    void showDetail();

    boolean isFullScreen();

    void setOrgId(String orgId);

    void setHostName(String hostName);

    void setAvatar(Uri avatarUri);

    void showLoading();

    String getMeetId();

    void showJoinInfo(String title, String roomNumber);

    /**
     * Participants come back as BoardUser, while getMeetSession returns a RosterParticipant.
     */
    List<BoardUser> getParticipants();

    void refreshMenu();

    boolean isCameraOn();

    boolean canStartMeet();

    void onBinderLoaded(BotVariant botVariant, NestedEntity nestedEntity);

    void showMeetCode(String meetCode, String message);

    boolean isHost();

    void setAutoRecord(boolean autoRecord);

    void showWaiting();

    void switchCamera();

    void showParticipants();

    void setPasscode(String passCode);

    void connectAudio(Callback<Void> callback);

    boolean isAudioConnected();

    void showRecordingTip();

    void hideToolbar();

    void showMessage(Object message);

    boolean isCallInProgress();

    void muteAudio();

    void startShare();

    void stopVideo();

    void finishMeet();

    void setViewMode(int mode);

    void showDialog(MediaProcessTask.VideoInfo videoInfo);

    boolean isMicEnabled();

    void showNotice(MediaProcessTask.MediaItem mediaItem, String errorMsg);

    void updateMembers(String fileID, List<BinderFile> files);

    boolean isScreenSharing();

    UserBinder getBinder();

    void setMuted(boolean muted);

    /**
     * Returns SessionController.SessionState, a different type from the CallState that the view
     * receives.
     */
    SessionController.SessionState getCallState();

    boolean isAudioOnly();

    boolean isLocked();
}
