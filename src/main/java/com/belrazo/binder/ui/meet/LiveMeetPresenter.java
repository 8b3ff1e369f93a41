package com.belrazo.binder.ui.meet;

import android.net.Uri;

import androidx.annotation.Nullable;

import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.BotVariant;
import app.binder.model.RosterParticipant;
import app.media.MediaProcessTask;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.meetsdk.Callback;
import meet.session.SessionController;

import java.util.List;

/**
 * Presenter of the live meet or call screen (MeetPresenter). The screen gives it its data with
 * setData (which creates it: onCreate) and itself with attachView (onViewCreate).
 */
public interface LiveMeetPresenter<V extends RoundedShape> extends Presenter<V, Void> {

    void onCreate(Void data);

    void onViewCreate(V view);

    @Override
    default void setData(Void data) {
        onCreate(data);
    }

    @Override
    default void attachView(V view) {
        onViewCreate(view);
    }

    void onResume();

    UserBinder getBinder();

    String getBinderId();

    boolean isHost();

    boolean isPresenter();

    RosterParticipant getSelfParticipant();

    List<BoardUser> getTeams();

    boolean canDialOut();

    // meet
    void leaveMeet();

    void endCall();

    void sendDtmf(String value);

    void lockMeet();

    void unlockMeet();

    boolean isMeetLocked();

    void clearChatBadge();

    // audio and video
    void joinAudioConf(boolean isMuted);

    void disconnectAudio();

    void muteMyself();

    void unmuteMyself();

    void muteAll();

    boolean isVideoSupported();

    boolean canShowVideoOptions();

    void toggleCamera();

    void switchCamera(int cameraIndex);

    // recording
    void toggleRecording();

    void pauseRecording();

    void startRecording(Callback<Void> callback);

    SessionController.SessionState getRecordingStatus();

    // sharing
    boolean hasActiveSharing();

    boolean isScreenSharing();

    boolean isScreenShareActive();

    boolean isFileSharing();

    boolean isCoBrowsing();

    void shareLocalFile(String path);

    void shareAgentFile(BotVariant floatingView, NestedEntity entity);

    void shareFileWithThumb(String url, String refer);

    void shareImageFile(String url, String refer);

    void shareBinderFiles(String title, List<BinderFile> files);

    void shareFileEntry(MediaProcessTask.MediaItem mediaItem, String title);

    void shareLink(MediaProcessTask.MediaItem result);

    void shareEntity(Object entity);

    void startShareFile(Uri fileUri);

    void startWhiteboard(String boardTopic);

    void startVideoCall();

    void stopSharing(boolean isDesktop);

    void stopAllSharing(Callback<Void> callback);

    void stopQuaraRa();

    void forceEndQuaraRa(@Nullable Callback<Void> callback);

    List<BinderElement> subscribeElements(PageEntity page);
}
