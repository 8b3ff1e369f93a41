package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.Meet.MeetingMode;
import com.belrazo.meetsdk.MeetingParticipant;

import app.binder.model.RosterParticipant;
import meeting.sdk.BinderSdk;
import meet.session.SessionController;

import java.util.List;
import java.util.Map;

/**
 * Contract for one binder together with its meeting session: lifecycle, audio and video, roster,
 * content and settings. Most results come back through a Callback rather than as return values.
 */
public interface BinderInteractor2 {
    void registerListener(EventListener2 listener);

    void setSelectionListener(SelectionListener selectionListener);

    void cleanup();

    /**
     * Hands over the SDK instance and the two listeners that receive binder-level and
     * participant-level events.
     */
    void attach(BinderSdk binderSdk, BinderListener binderListener, ParticipantListener participantListener);

    void disconnect(Callback<Void> callback);

    void getMeetUrl(Callback<String> callback);

    void setMuted(boolean on);

    boolean isMuted();

    void setVideo(boolean videoOn, Callback<Boolean> callback);

    boolean isVideoOn();

    /**
     * The roster argument must not be null.
     */
    void updateRoster(@NonNull RosterParticipant roster, Callback<Void> callback);

    boolean isEditable();

    void addContentListener(BinderContentListener binderContentListener);

    void removeContentListener(BinderContentListener binderContentListener);

    void loadObjects(Callback<List<EntityBase>> callback);

    List<EntityBase> getObjects();

    List<BinderFile> getFiles();

    void checkHost(Callback<Boolean> callback);

    boolean isHost();

    MeetingParticipant findParticipant(String userId);

    MeetingParticipant getParticipant(long id);

    MeetingParticipant getLocalParticipant();

    MeetingParticipant getHost();

    MeetingParticipant getPresenter();

    List<MeetingParticipant> getParticipants();

    int getCount();

    void setHost(MeetingParticipant participant, Callback<Boolean> callback);

    void muteParticipant(MeetingParticipant participant, Callback<Boolean> callback);

    void removeParticipant(String email, Callback<Void> callback);

    void setSessionInfo(String sessionId, String sessionType);

    void checkVideo(Callback<Boolean> callback);

    void checkMuted(Callback<Boolean> callback);

    String getId();

    String getName();

    BinderPage getCurrentPage();

    BinderPage getPage();

    boolean isRecording();

    UserBinder getUserBinder();

    Binder2 getBinder();

    void startMeet(SessionController.SessionConfig config, Callback<String> callback);

    /**
     * meetLabel is an int here but a String in createMeet; timeout is a long.
     */
    void joinMeet(String meetId, int meetLabel, long timeout, Callback<Void> callback);

    boolean isMeetActive();

    void leaveMeet(Callback<Void> callback);

    void endMeet(Callback<Void> callback);

    void startRecording(Callback<Void> callback);

    /**
     * linkedComposeId may be null; the new meeting's id or other result comes back as a String.
     */
    void createMeet(String name, String password, String meetLabel, @Nullable String linkedComposeId, Callback<String> callback);

    boolean isUCMeet();

    boolean isAudioOnly();

    String getTopic();

    String getMeetId();

    boolean isPresent();

    boolean isPaused();

    boolean isJoined();

    boolean isEnded();

    boolean isLocked();

    BinderPage findPage(String pageId);

    /**
     * Every list, the group map, the default group id and the callback may all be null.
     */
    void updateSettings(@Nullable List<String> chatModes,
                        @Nullable List<String> docPerms,
                        @Nullable List<String> mediaPerms,
                        @Nullable List<String> drawPerms,
                        @Nullable List<String> chatPerms,
                        @Nullable Map<String, List<String>> ptpGroups, @Nullable String defaultPtpGroupId,
                        @Nullable Callback<Void> callback);

    /**
     * The file list must not be null; the callback carries no value.
     */
    void deleteFiles(@NonNull List<BinderFile> files, Callback<Void> callback);

    /**
     * Binder-wide events: load, update, close, delete, status, sequence and title changes.
     */
    interface BinderListener {
        void onBinderUpdated();
        void onBinderLoaded();
        void onBinderClosed();
        void onStatusChanged(int status);
        void onSequenceChanged(long seq);
        void onDisconnected();
        void onTitleChanged(String newTitle);

        void onFilesChanged();
        void onPagesChanged();

        void onBinderDeleted();
    }

    /**
     * Per-item content changes; page events carry lists, file events a single file.
     */
    interface BinderContentListener {
        void onFileRemoved(BinderFile folder);
        void onPagesRemoved(List<BinderPage> pages);
        void onFileUpdated(BinderFile file);
        void onFileChanged(BinderFile file);
        void onPagesAdded(List<BinderPage> pages);
        void onFileAdded(BinderFile file);
    }

    interface ParticipantListener {
        void onParticipantJoined(MeetingParticipant participant);
        void onParticipantLeft(MeetingParticipant participant);
        void onParticipantUpdated(MeetingParticipant participant);
        void onJoined();
        void onLeft();
    }

    interface MeetListener {
        void onModeEnter(MeetingMode mode);
        void onModeExit(MeetingMode mode);
    }

    interface SelectionListener {
        /**
         * The handler receives a single boolean for the given binder id.
         */
        void select(String binderId, BooleanHandler handler);
    }

    interface BooleanHandler {
        void handle(boolean enabled);
    }

    /**
     * Registers a listener that is told when a meeting mode is entered or exited.
     */
    void addMeetListener(MeetListener meetListener);
}
