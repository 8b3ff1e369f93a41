/*
 * Declares the calls a session screen makes on one binder and its meeting, together with the
 * listener types through which events come back. init receives the SDK and the session and
 * participant listeners. Content listeners are added and removed separately, and the meet listener
 * has its own setter. Ending a session can consult a SelectionListener, which answers through a
 * BooleanHandler. cleanup releases what the implementation holds.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;

import app.binder.model.RosterParticipant;
import meeting.sdk.BinderSdk;
import meet.session.SessionController;

import java.util.List;
import java.util.Map;

/**
 * Contract for one binder together with its meeting session: lifecycle, audio and video, roster,
 * content and settings. Most results come back through a Callback rather than as return values.
 * (Members as LiveSessionInteractorImpl, its one implementation, and its callers name them.)
 */
public interface LiveSessionInteractor {
    void switchToPage(String pageId, Callback<Void> callback);

    MeetingParticipant getMyRoster();

    boolean isLocked();

    PageEntity getLastSharedPage();

    void setActiveElement(PageEntity page);

    String getSessionId();

    boolean hasActiveOtherParticipant();

    boolean isHost();

    void removeBinderContentListener(BinderContentListener binderListener);

    List<EntityBase> getPages();

    void reclaimHost(Callback<Boolean> callback);

    void setMeetListener(MeetListener listener);

    void startMeet(SessionController.SessionConfig config, Callback<String> callback);

    boolean isUCMeet();

    boolean isFlexible();

    void unlockMeet(Callback<Void> callback);

    boolean hasActiveMedia();

    void switchToMeet(Callback<Void> callback);

    /**
     * One of two ways to get the recording URL. This one reports through an EventListener2, while
     * fetchRecordingUrl reports through a String callback.
     */
    void queryRecordingUrl(EventListener2 listener);

    /**
     * The outcome of handing the presenter role to the given participant comes back as a Boolean.
     */
    void setPresenterTo(MeetingParticipant participant, Callback<Boolean> callback);

    /**
     * Like setPresenterTo, but for the host role.
     */
    void setHostTo(MeetingParticipant participant, Callback<Boolean> callback);

    boolean isPresenter();

    void setVideoStatus(String pageId, int status, long timestamp, Callback<Void> callback);

    /**
     * grabOnIdle is passed through as a single flag, and the outcome comes back as a Boolean.
     */
    void grabPresenter(boolean grabOnIdle, Callback<Boolean> callback);

    MeetingParticipant getPresenterRoster();

    /**
     * Returns the recording state as a plain int, the same type that
     * BinderListener.onSessionRecordStateChanged delivers.
     */
    int getRecordingStatus();

    UserBinder getUserBinder();

    void lockMeet(Callback<Void> callback);

    /**
     * Invitees may be named several ways in one call: phones (nullable), emails, user ids, roster
     * unique ids, team ids, and a map from a string key to lists of ids. The single name string
     * applies to the whole call.
     */
    void inviteToMeet(@Nullable List<String> phones, List<String> emails, List<String> ids, List<String> rosterUniqueIds, List<String> teamIds, Map<String, List<String>> crossOrgIds, String name, Callback<Void> callback);

    boolean isQuaraRaSharing();

    boolean isScreenSharing();

    boolean isOtherVideoStarted();

    String getMeetShareActionRoster();

    boolean isChatStarted();

    PageEntity getSharingPage();

    boolean isSharingPage();

    MeetingParticipant getHostRoster();

    void stopPageSharing(Callback<Void> callback);

    void fetchRecordingUrl(Callback<String> callback);

    PageEntity getPage(String pageId);

    /**
     * Receives the SDK and two of the listener types. The content listener and the meet listener
     * are supplied through their own methods.
     */
    void init(BinderSdk sdk, BinderListener binderListener, ParticipantListener participantListener);

    /**
     * Only the password is marked nullable. A successful join reports a String through the
     * callback.
     */
    void joinMeet(String sessionId, String name, String email, @Nullable String password, Callback<String> callback);

    void retrievePages(Callback<List<EntityBase>> callback);

    void expelUser(RosterParticipant target, Callback<Void> callback);

    void notifySaveMeetFilesHandler(boolean result);

    boolean isMeetEndPassively();

    /**
     * The file list must not be null.
     */
    void deleteFiles(@NonNull List<BinderFile> files, Callback<Void> callback);

    void setSaveMeetFilesListener(SelectionListener sel);

    void cleanup();

    Binder2 getBinder();

    String getTopic();

    String getBinderId();

    /**
     * Looks up a participant by a long ssrc value rather than by the string id that getParticipant
     * takes.
     */
    MeetingParticipant findParticipantBySsrc(long ssrc);

    List<MeetingParticipant> getParticipants();

    void leaveMeet(Callback<Boolean> callback);

    void endMeet(Callback<Boolean> callback);

    List<BinderFile> getFiles();

    MeetingParticipant getParticipant(String participantId);

    void addBinderContentListener(BinderContentListener binderListener);

    void logToServer(String tag, String message);

    /**
     * Every list, the group map, the session id and the callback may all be null.
     */
    void updateSessionSettings(@Nullable List<String> participants,
                               @Nullable List<String> rosterPerms,
                               @Nullable List<String> contentPerms,
                               @Nullable List<String> otherPerms,
                               @Nullable List<String> msgPerms,
                               @Nullable Map<String, List<String>> emailPerms,
                               @Nullable String sessionId,
                               @Nullable Callback<Void> callback);

    /**
     * Session-wide events: key received, start, time, update, end, expiry, connection and recording.
     */
    interface BinderListener {
        void onSessionKeyReceived(String sessionKey);
        void onSessionStarted();
        void onSessionTimeElapsed(long secs);
        void onSessionUpdated();
        void onSessionEnded();
        void onSessionExpired();
        void onSessionReconnected();
        void onSessionDisconnected();
        void onSessionReconnectingTimeout();
        void onSessionRecordStateChanged(int state);
    }

    /**
     * Registered and removed through addBinderContentListener and removeBinderContentListener.
     * File events carry one BinderFile each; page events carry a list of pages.
     */
    interface BinderContentListener {
        void onFileCreated(BinderFile file);
        void onFileUpdated(BinderFile file);
        void onFileDeleted(BinderFile file);
        void onFileConversionFailed(BinderFile file);
        void onPagesCreated(List<PageEntity> pages);
        void onPagesDeleted(List<PageEntity> pages);
    }

    /**
     * Given to init. Roster events carry the participant concerned, while presenter events carry
     * no argument, so current state has to be read back through getters such as getPresenterRoster
     * and isPresenter.
     */
    interface ParticipantListener {
        void onRosterEnter(MeetingParticipant participant);
        void onRosterLeft(MeetingParticipant participant);
        void onRosterUpdated(MeetingParticipant participant);
        void onPresenterChanged();
        void onPresenterStatusChanged();
    }

    /**
     * Set with setMeetListener. Each event names the MeetingSdk.MeetingMode that started or
     * stopped.
     */
    interface MeetListener {
        void onComponentStarted(MeetingSdk.MeetingMode mode);
        void onComponentStopped(MeetingSdk.MeetingMode mode);
    }

    interface SelectionListener {
        /**
         * Asked when the session ends; the handler receives whether the end may go on.
         */
        void onSaveMeetFiles(String sessionId, BooleanHandler handler);
    }

    interface BooleanHandler {
        void handle(boolean enabled);
    }
}
