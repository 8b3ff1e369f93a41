package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingSession;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import app.binder.model.BotVariant;
import app.binder.model.Choice;
import app.binder.model.KeyValue;
import app.callback.LiveSessionInteractorImpl;
import app.meet2.FilePresentingProviderImpl;
import app.meet2.MeetChatView;
import app.audio.AudioDeviceManager;
import audio.AudioController;
import chat.ChatProviderImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.meetsdk.DocumentViewer;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.meetsdk.NetworkQualityMonitor;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.meetsdk.ShareView;
import com.belrazo.meetsdk.screenshare.ScreenShareController;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.binder.ui.meet.video.main.VideoMainView;
import video.VideoProvider;
import voip.AudioProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.model.MeetDetails;
import meeting.sdk.BinderSdk;

import com.belrazo.binder.ui.common.BinderNavigator;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

import app.binder.client.LoggerProvider;
import app.call.CallLauncher;
import meet.call.CallManager;
import app.binder.model.RosterParticipant;
import app.callback.Callback;
import app.callback.MeetManager;
import app.meet.error.MeetErrorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserCapabilityManager;
import com.belrazo.binder.ui.common.Foreground;
import core.AppContext;
import meet.session.MeetSessionCore;
import meet.session.MeetSessionManager;
import meet.session.SessionController;

/**
 * The app's one live meeting: starts, joins, leaves and ends it through the session layer
 * (meet.session.MeetSessionManager / MeetSessionCore, which speak START_MEET, JOIN_MEET,
 * LEAVE_MEET, END_MEET to the engine) and answers the screens' questions about it (is a meet in
 * progress, is it this one, am I the host, who is in it).
 */
public class LiveMeetManager implements MeetingSdk.MeetingSdkListener {

    private static final String TAG = "LiveMeetManager";

    private static final LiveMeetManager INSTANCE = new LiveMeetManager();

    private static ActionListener<Object> actionListener;
    private static boolean ringing;

    /** Set by the meet screen once the meet has been shown as in progress. */
    public boolean meetInProgressFlag;
    /** Set by the meet screen while it joins audio by itself. */
    public boolean autoJoiningAudio;

    private boolean meetFlags;
    private boolean videoOn;
    private boolean inBackground;
    private boolean audioPermissionDenied;
    private boolean cameraPermissionDenied;
    private int unreadCount;
    private MeetingSession quaraRaSession;
    private final CallLauncher callLauncher = new CallManager();

    // ---- what a join hands the session layer (AnonymousJoinStarter, AnonymousJoinCallback)

    /** The application the session layer joins in. */
    Application application;
    /** Hears the live session's events: this manager. */
    final MeetingSdk.MeetingSdkListener sessionListener = this;
    /** The live session a guest joined. */
    MeetSessionCore sessionProvider;
    /** Told when the presenter of the live session changes. */
    final SessionController.LifecycleCallbacks presenterListener = new SessionController.LifecycleCallbacks() {
        @Override
        public void onResume() {
            logSession(TAG, "presenter changed");
        }

        @Override
        public void onPause() {
            logSession(TAG, "presenter status changed");
        }
    };
    /** Told of the live session's time and state (expired, updated). */
    final SessionController.SessionStateListener expiryListener = new SessionController.SessionStateListener() {
        @Override
        public void onSessionStarted(MeetingSdk session) {
            logSession(TAG, "session expired");
        }

        @Override
        public void onSessionProgress(MeetingSdk session, long time) {
        }

        @Override
        public void onSessionStopped(MeetingSdk session) {
            logSession(TAG, "session updated");
        }
    };
    /** Tells this manager when the app goes to the background and comes back. */
    final AppForeground foreground = new AppForeground();

    static final class AppForeground implements Foreground.ForegroundListener {
        private LiveMeetManager manager;

        void attach(LiveMeetManager manager) {
            if (this.manager == null) {
                Foreground.getInstance().addListener(this);
            }
            this.manager = manager;
        }

        @Override
        public void onBecameForeground() {
            manager.setInBackground(false);
        }

        @Override
        public void onBecameBackground() {
            manager.setInBackground(true);
        }
    }

    /** The state of a personal meeting room someone tries to enter. */
    public enum PersonalRoomStatus {
        WAITING,
        STARTED
    }

    /**
     * Told when a meet this manager starts is running or failed. Callers implement one of the
     * names; the others pass the call on.
     */
    public interface MeetStartListener {
        default void onMeetStarted(String meetId) {
            onStarted(meetId);
        }

        default void onStarted(String meetId) {
            onSuccess(meetId);
        }

        default void onSuccess(String meetId) {
        }

        default void onMeetStartFailed(int errCode, String errMsg) {
            onStartFailed(errCode, errMsg);
        }

        default void onStartFailed(int errCode, String errMsg) {
            onError(errCode, errMsg);
        }

        default void onError(int errCode, String errMsg) {
            onFailed(errCode, errMsg);
        }

        default void onFailed(int errCode, String errMsg) {
            onFailure(errCode, errMsg);
        }

        default void onFailure(int errCode, String errMsg) {
        }
    }

    /** Told when joining a meet succeeded or failed, or that a personal room is waiting. */
    public interface MeetJoinListener {
        default void onJoined(String meetId) {
            onMeetJoined(meetId);
        }

        default void onMeetJoined(String meetId) {
            onJoinSucceeded(meetId);
        }

        default void onJoinSucceeded(String meetId) {
            onJoinSuccess(meetId);
        }

        default void onJoinSuccess(String meetId) {
            onSuccess(meetId);
        }

        default void onSuccess(String meetId) {
        }

        default void onJoinFailed(int errCode, String errMsg) {
            onMeetJoinFailed(errCode, errMsg);
        }

        default void onMeetJoinFailed(int errCode, String errMsg) {
            onError(errCode, errMsg);
        }

        default void onError(int errCode, String errMsg) {
        }

        default void onPersonalRoomStatus(PersonalRoomStatus status) {
            onPersonalRoomStatusChanged(status);
        }

        default void onPersonalRoomStatusChanged(PersonalRoomStatus status) {
            onRoomStatus(status);
        }

        default void onRoomStatus(PersonalRoomStatus status) {
        }
    }

    /** Told when the audio of the meet was joined or could not be. */
    public interface AudioJoinListener {
        default void onJoined() {
            onJoinCompleted();
        }

        default void onJoinCompleted() {
            onAudioAutoJoined();
        }

        default void onAudioAutoJoined() {
            onSuccess();
        }

        default void onSuccess() {
        }

        default void onError(MeetError error) {
            onJoinFailed(error);
        }

        default void onJoinFailed(MeetError error) {
            onAudioAutoJoinFailed(error);
        }

        default void onAudioAutoJoinFailed(MeetError error) {
            onFailed(error);
        }

        default void onFailed(MeetError error) {
        }
    }

    private LiveMeetManager() {
    }

    public static LiveMeetManager getInstance() {
        return INSTANCE;
    }

    public static LiveMeetManager getInst() {
        return INSTANCE;
    }

    // ---- state of the one live meet

    private static MeetSessionCore session() {
        return MeetSessionManager.getInstance().getSession();
    }

    public static boolean isMeetInProgress() {
        MeetSessionCore s = session();
        return s != null && !TextUtils.isEmpty(s.getSessionKey());
    }

    public static boolean hasMeetSession() {
        return session() != null;
    }

    public static boolean hasActiveMeet() {
        return isMeetInProgress();
    }

    /** Whether the live meet is the one with this meeting key. */
    public static boolean isCurrentMeet(String sessionKey) {
        return isMeetInProgress() && !TextUtils.isEmpty(sessionKey) && sessionKey.equals(session().getSessionKey());
    }

    public static boolean isActiveMeet(String sessionKey) {
        return isCurrentMeet(sessionKey);
    }

    public static boolean isInMeet(String sessionKey) {
        return isCurrentMeet(sessionKey);
    }

    /** Whether an incoming meet is ringing on this device. */
    public static boolean isAlreadyRinging() {
        return ringing;
    }

    public static void setRinging(boolean ringing) {
        LiveMeetManager.ringing = ringing;
    }

    public static ActionListener<Object> getActionListener() {
        return actionListener;
    }

    public static void setActionListener(ActionListener<Object> listener) {
        actionListener = listener;
    }

    public static void logSession(String tag, String message) {
        Log.i(TAG, "[{}] {}", tag, message);
        MeetSessionCore s = session();
        if (s != null) {
            s.postServerLog(tag, message);
        }
    }

    public static void logAudio(String message) {
        logSession("Audio", message);
    }

    public static void logWithArgs(String tag, String format, Object... args) {
        Log.i(tag, format, args);
    }

    public String getSessionKey() {
        MeetSessionCore s = session();
        return s == null ? null : s.getSessionKey();
    }

    /** The id of the live meet's board. */
    public String getMeetId() {
        Binder2 binder = getBinderObject();
        return binder == null ? null : binder.getObjectId();
    }

    public Binder2 getBinderObject() {
        MeetSessionCore s = session();
        return s == null ? null : s.getHostBinder();
    }

    public UserBinder getUserBinder() {
        MeetSessionCore s = session();
        return s == null ? null : s.getUserBinder();
    }

    public String getTopic() {
        UserBinder ub = getUserBinder();
        return ub == null ? null : ub.getMeetTopic();
    }

    public String getMeetName() {
        return getTopic();
    }

    public String getMeetUrl() {
        UserBinder ub = getUserBinder();
        return ub == null ? null : ub.getMeetUrl();
    }

    /** The id of the board the meet's recordings and files are saved to. */
    public String getRecordingFolderId() {
        return getMeetId();
    }

    public long getSessionStartTime() {
        UserBinder ub = getUserBinder();
        return ub == null ? 0 : ub.getMeetStartTime();
    }

    public RosterParticipant getMyRoster() {
        MeetSessionCore s = session();
        return s == null ? null : s.getSelfRoster();
    }

    /** The participant who speaks or presents now: the presenter, else the host. */
    public RosterParticipant getSpeakerRoster() {
        RosterParticipant host = null;
        for (MeetingParticipant p : getParticipants()) {
            if (p instanceof RosterParticipant) {
                RosterParticipant rp = (RosterParticipant) p;
                if (rp.isPresenter()) {
                    return rp;
                }
                if (host == null && rp.isHost()) {
                    host = rp;
                }
            }
        }
        return host;
    }

    public List<MeetingParticipant> getParticipants() {
        MeetSessionCore s = session();
        List<MeetingParticipant> list = s == null ? null : s.getParticipants2();
        return list == null ? Collections.<MeetingParticipant>emptyList() : list;
    }

    public List<MeetingParticipant> getRosters() {
        return getParticipants();
    }

    public boolean isHost() {
        RosterParticipant me = getMyRoster();
        return me != null && me.isHost();
    }

    public boolean isPresenter() {
        RosterParticipant me = getMyRoster();
        return me != null && me.isPresenter();
    }

    public boolean isMeetOwner() {
        Binder2 binder = getBinderObject();
        RosterParticipant me = getMyRoster();
        return binder != null && me != null && me.isHost();
    }

    public boolean isMeetStarted() {
        MeetSessionCore s = session();
        return s != null && s.isMeetingStarted();
    }

    public boolean isSessionReady() {
        return isMeetStarted();
    }

    public boolean isInCall() {
        return isMeetInProgress();
    }

    public MeetingSession getQuaraRaProvider() {
        return session() == null ? null : quaraRaSession;
    }

    private static boolean componentStarted(MeetingSdk.MeetingMode mode) {
        MeetSessionCore s = session();
        return s != null && s.isComponentStarted(mode);
    }

    /** Whether a file is being presented in the live meet. */
    public boolean isFilePresenting() {
        return componentStarted(MeetingSdk.MeetingMode.FilePresenting);
    }

    /** Whether a screen is being shared in the live meet. */
    public boolean isScreenSharingStarted() {
        return componentStarted(MeetingSdk.MeetingMode.ScreenShare);
    }

    /** Whether a co-browse session runs in the live meet. */
    public boolean isQuaraRaActive() {
        return componentStarted(MeetingSdk.MeetingMode.QuaraRa);
    }

    public MeetingSession getQuaraRaSession() {
        return getQuaraRaProvider();
    }

    // ---- flags the screens set before starting or joining

    /** Remembers the start options (meet flags on, video on) that the next start or join uses. */
    public void applyMeetFlags(boolean meetFlags, boolean videoOn) {
        this.meetFlags = meetFlags;
        this.videoOn = videoOn;
    }

    public void applyMeetFlags1(boolean meetFlags, boolean videoOn) {
        applyMeetFlags(meetFlags, videoOn);
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public boolean shouldVideoBeJoined() {
        return meetFlags && videoOn && !cameraPermissionDenied;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setAudioPermissionDenied(boolean denied) {
        this.audioPermissionDenied = denied;
    }

    public void setCameraPermissionDenied(boolean denied) {
        this.cameraPermissionDenied = denied;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void resetUnreadCount() {
        unreadCount = 0;
    }

    // ---- start, join, leave, end

    private SessionController.SessionConfig newConfig(String topic) {
        SessionController.SessionConfig config = new SessionController.SessionConfig();
        config.topic = topic;
        config.hostVideoOn = videoOn;
        return config;
    }

    /** Starts a new meet (empty session id) or joins one (its meeting key) through the session layer. */
    private void openSession(final SessionController.SessionConfig config, final MeetStartListener startListener,
                             final MeetJoinListener joinListener) {
        if (session() != null) {
            // MeetErrorImpl code 258: already in one session
            if (startListener != null) {
                startListener.onMeetStartFailed(258, "Already in one session");
            }
            if (joinListener != null) {
                joinListener.onJoinFailed(258, "Already in one session");
            }
            return;
        }
        application = (Application) AppContext.getContext().getApplicationContext();
        MeetSessionManager.getInstance().joinSessionOnline(application, config.sessionId, LoggerProvider.getInstance(), config, sessionListener,
                new com.belrazo.meetsdk.Callback<MeetSessionCore>() {
                    @Override
                    public void onCompleted(MeetSessionCore s) {
                        String key = s.getSessionKey();
                        Log.i(TAG, "session open, key={}", key);
                        if (startListener != null) {
                            startListener.onMeetStarted(key);
                        }
                        if (joinListener != null) {
                            joinListener.onJoined(key);
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.w(TAG, "session failed: {} {}", error.getCode(), error.getMessage());
                        if (startListener != null) {
                            startListener.onMeetStartFailed(error.getCode(), error.getMessage());
                        }
                        if (joinListener != null) {
                            joinListener.onJoinFailed(error.getCode(), error.getMessage());
                        }
                    }
                });
    }

    /** Starts a scheduled meet (its board) now. */
    public void startScheduledMeet(UserBinder meet, SessionController.SessionConfig config, boolean audioOn, MeetStartListener listener) {
        SessionController.SessionConfig c = config != null ? config : newConfig(meet.getMeetTopic());
        c.meetBinderId = meet.getBoardId();
        c.isAudioCall = audioOn;
        c.hostVideoOn = meet.isHostVideoOn();
        openSession(c, listener, null);
    }

    /** Starts a meet of a conversation's members. */
    public void startMeetFromBinder(UserBinder binder, SessionController.SessionConfig config, MeetStartListener listener) {
        SessionController.SessionConfig c = config != null ? config : newConfig(binder.getName());
        c.originalBinderId = binder.getBoardId();
        openSession(c, listener, null);
    }

    public void startMeet(SessionController.SessionConfig config, Object extra, boolean audioOn, MeetStartListener listener) {
        SessionController.SessionConfig c = config != null ? config : newConfig(null);
        c.isAudioCall = audioOn;
        openSession(c, listener, null);
    }

    /**
     * Starts a meet for inviting contacts: its topic, the conversation it comes from, audio only or
     * not, and whether everyone's video is on.
     */
    public void startMeetWithOptions(String topic, SessionController.SessionConfig config, String originalBinderId,
                                     boolean audioOnly, boolean inviteAll, boolean allVideoOn, MeetStartListener listener) {
        SessionController.SessionConfig c = config != null ? config : newConfig(topic);
        c.originalBinderId = originalBinderId;
        c.isAudioCall = audioOnly;
        c.allVideoOn = allVideoOn;
        openSession(c, listener, null);
    }

    public void startMeetWithParticipants(String topic, List<String> userIds, MeetStartListener listener) {
        openSession(newConfig(topic), new MeetStartListener() {
            @Override
            public void onMeetStarted(String meetId) {
                if (userIds != null && !userIds.isEmpty()) {
                    InviteesVO invitees = new InviteesVO();
                    invitees.setUserIds(userIds);
                    inviteToMeetByVo(invitees, null, null);
                }
                if (listener != null) {
                    listener.onMeetStarted(meetId);
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                if (listener != null) {
                    listener.onMeetStartFailed(errCode, errMsg);
                }
            }
        }, null);
    }

    /** Joins the meet with this meeting key. */
    public void joinMeetByKey(String sessionKey, MeetJoinListener listener, AudioJoinListener audioListener) {
        if (TextUtils.isEmpty(sessionKey)) {
            if (listener != null) {
                listener.onJoinFailed(2, "Invalid parameters!");
            }
            return;
        }
        SessionController.SessionConfig c = newConfig(null);
        c.sessionId = sessionKey;
        openSession(c, null, listener);
    }

    public void joinMeet(String sessionKey, boolean withVideo, MeetJoinListener listener, AudioJoinListener audioListener) {
        videoOn = withVideo;
        joinMeetByKey(sessionKey, listener, audioListener);
    }

    public void joinScheduledMeet(UserBinder meet, MeetJoinListener listener) {
        joinMeetByKey(meet.getMeetSessionKey(), listener, null);
    }

    /** Joins with a name (and the meeting password) when not signed in or for a protected meet. */
    public void joinMeetWithName(String sessionKey, String password, MeetJoinListener listener) {
        SessionController.SessionConfig c = newConfig(null);
        c.sessionId = sessionKey;
        c.extraKey = password;
        openSession(c, null, listener);
    }

    /**
     * Joins as a guest (not signed in) under a name and email: first the meet owner's caps
     * (fetchSessionOwnerCap), then AnonymousJoinStarter joins once connected and
     * AnonymousJoinCallback takes the session.
     */
    public void joinSessionAsAnonymousForApp(String sessionKey, String userName, String email, String password,
                                              MeetJoinListener listener) {
        application = (Application) AppContext.getContext().getApplicationContext();
        UserCapabilityManager.getInstance().setFlowMarked(sessionKey, false,
                new AnonymousJoinStarter(this, sessionKey, userName, email, password, listener));
    }

    /** Invites people to the live meet (MEET_INVITE on its board). */
    public void inviteToMeetByVo(InviteesVO invitees, String message, final com.belrazo.meetsdk.Callback<Void> callback) {
        UserBinder meet = getUserBinder();
        if (meet == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(274));
            }
            return;
        }
        new MeetManager().inviteMembers(meet, message, invitees, false, false, null, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                }
            }
        });
    }

    /** Accepts a ringing call: joins its meet and opens the live meet screen. */
    public static void acceptCall(final android.app.Activity activity, UserBinder binder, final Callback<Void> callback) {
        INSTANCE.joinMeetByKey(binder.getMeetSessionKey(), new MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                BinderNavigator.navigateToMeet(activity, null, null);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        }, null);
    }

    /** Joins the audio call of a call meet (a one-to-one or group call). */
    public void joinAudioCall(Meet meet, ApiCallback<CallSession> callback) {
        callLauncher.joinCall(meet, callback);
    }

    /** Starts an audio call with a user, in a conversation when the request names one. */
    public void startAudioCall(String topic, User user, CallLauncher.CallRequest request, ApiCallback<CallSession> callback) {
        callLauncher.startCall(request != null ? request.binder : null, user, topic, request, callback);
    }

    /** Finds the user's user board of the meet with this meeting key. */
    public void queryMeetBinder(String sessionKey, boolean fetchLatest, Callback<UserBinder> callback) {
        new UserBinderInteractorImpl().fetchUserBinder(sessionKey, "", callback);
    }

    /** Finds the meet with this meeting key in another signed-in account (its board, by QUERY_MEET_STATUS_BY_ACCOUNT). */
    public void retrieveMeetBinderByAccount(String accountId, String meetKey, final Callback<MeetDetails> callback) {
        ApiRequest request = new ApiRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            request.addParam("account_id", accountId);
        }
        request.addParam("meet_key", meetKey);
        LoggerProvider.getInstance().createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (callback == null) {
                    return;
                }
                ResponseData data = resp.getData();
                if (resp.isSuccess() && data != null && !TextUtils.isEmpty(data.getString("board_id"))) {
                    callback.onCompleted(new MeetDetails(data.getString("board_id")));
                } else if (resp.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /** The state of the meet with this key: 0 when it has ended (or is unknown), 1 while it is on. */
    public void getMeetInfo(String sessionKey, final Callback<Integer> callback) {
        queryMeetBinder(sessionKey, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meet) {
                if (callback != null) {
                    callback.onCompleted(meet == null || meet.isMeetEnded() ? 0 : 1);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    public void queryMeet(String meetId, boolean fetchLatest, Callback<UserBinder> callback) {
        queryMeetBinder(meetId, fetchLatest, callback);
    }

    /** Leaves the live meet (it goes on for the others). */
    public void leaveMeet2(final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        s.quitSession(callback);
    }

    public void leaveMeet(com.belrazo.meetsdk.Callback<Void> callback) {
        leaveMeet2(callback);
    }

    /** Ends the live meet for everyone (host only). */
    public void endMeet(com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        s.forceEndSession(callback);
    }

    public void leaveOrEndMeet(boolean end, com.belrazo.meetsdk.Callback<Void> callback) {
        if (end && isHost()) {
            endMeet(callback);
        } else {
            leaveMeet2(callback);
        }
    }

    public void muteAll(com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s != null) {
            s.muteAllPeers(callback);
        }
    }

    public void mutePeers(List<MeetingParticipant> participants, com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s != null) {
            s.mutePeers(new ArrayList<>(participants), callback);
        }
    }

    public void unmutePeers(List<MeetingParticipant> participants, com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s != null) {
            s.unmutePeers(new ArrayList<>(participants), callback);
        }
    }

    public void setHostTo(MeetingParticipant participant) {
        MeetSessionCore s = session();
        if (s != null) {
            s.setHostTo(participant);
        }
    }

    public void setPresenterTo(MeetingParticipant participant) {
        MeetSessionCore s = session();
        if (s != null) {
            s.setPresenterTo(participant);
        }
    }

    /** Starts a co-browse session in the live meet; its component is kept for the tab screens. */
    public void startQuaraRa(MeetingSession.MeetingConfig config, final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            return;
        }
        try {
            s.startQuaraRa(config, error -> quaraRaSession = null, new com.belrazo.meetsdk.Callback<MeetingSession>() {
                @Override
                public void onCompleted(MeetingSession result) {
                    quaraRaSession = result;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "startQuaraRa", e);
            fail(callback, 0);
        }
    }

    /** Stops the co-browse session. */
    public void quitQuaraRa(final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetingSession cb = quaraRaSession;
        quaraRaSession = null;
        if (cb == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        cb.endMeeting(callback);
    }

    /** Starts the meet screen's foreground service. */
    public void startMeetService(Context context) {
        context.startService(new Intent(context, MeetService.class));
    }


    // ---- audio, video and sharing components of the live meet (engine components of MeetSessionCore)

    private NetworkQualityMonitor audioComponent;
    private MeetingRoom videoComponent;
    private ShareView screenShareView;
    private ParticipantList chatComponent;
    private boolean videoJoining;
    private boolean videoPublishing;
    private boolean videoRecovered;
    private boolean screenShareStarted;
    private boolean reconnecting;
    private boolean floatViewRefresh;
    private boolean voipSaved;
    private boolean speakerSuspended;
    private int cameraIndex;
    private AudioController audioController;

    private static LiveSessionInteractorImpl live() {
        MeetSessionCore s = session();
        return s == null ? null : (LiveSessionInteractorImpl) s.getState();
    }

    private static <T> void fail(com.belrazo.meetsdk.Callback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(MeetErrorImpl.fromCode(code));
        }
    }

    private static <T> void done(com.belrazo.meetsdk.Callback<T> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** Passes a component's result on as the screens' meetsdk.Callback (259: no live session). */
    private static com.belrazo.meetsdk.ResultCallback<Void> toResult(final com.belrazo.meetsdk.Callback<Void> callback) {
        return new com.belrazo.meetsdk.ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done(callback);
            }

            @Override
            public void onFailed(com.belrazo.meetsdk.ErrorInfo error) {
                if (callback != null) {
                    callback.onFailed(error instanceof MeetError ? (MeetError) error : MeetErrorImpl.fromCode(error == null ? 0 : error.getCode()));
                }
            }
        };
    }

    /** The own audio of the meet: mutes or unmutes me. Present while the meet audio is joined. */
    public class AudioControl {
        public void mute(com.belrazo.meetsdk.Callback<Void> callback) {
            setMyMute(true, callback);
        }

        public void unmute(com.belrazo.meetsdk.Callback<Void> callback) {
            setMyMute(false, callback);
        }
    }

    private void setMyMute(boolean mute, com.belrazo.meetsdk.Callback<Void> callback) {
        RosterParticipant me = getMyRoster();
        if (me == null) {
            fail(callback, 259);
            return;
        }
        List<MeetingParticipant> participants = new ArrayList<>();
        participants.add(me);
        if (mute) {
            mutePeers(participants, callback);
        } else {
            unmutePeers(participants, callback);
        }
    }

    public AudioControl getAudioProvider() {
        return audioComponent == null ? null : new AudioControl();
    }

    public boolean isAudioActive() {
        return audioComponent != null;
    }

    /** Joins the meet's audio (VoIP), muted or not. */
    public void joinAudioWithVoip(boolean muted, boolean auto, final AudioJoinListener listener) {
        MeetSessionCore s = session();
        if (s == null) {
            if (listener != null) {
                listener.onJoinFailed(MeetErrorImpl.fromCode(259));
            }
            return;
        }
        try {
            s.joinAudioWithVoip(muted, new NetworkQualityMonitor.NetworkQualityListener() {
            }, new com.belrazo.meetsdk.Callback<NetworkQualityMonitor>() {
                @Override
                public void onCompleted(NetworkQualityMonitor result) {
                    audioComponent = result;
                    postAudioEvent(1794);
                    if (listener != null) {
                        listener.onJoinCompleted();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (listener != null) {
                        listener.onJoinFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinAudioWithVoip", e);
            if (listener != null) {
                listener.onJoinFailed(MeetErrorImpl.fromCode(259));
            }
        }
    }

    /** Tells the meet screens that the meet audio (VoIP) joined (1794) or ended (1795). */
    private static void postAudioEvent(int type) {
        StickyEventManager.postEvent(new StickyEventManager.ObjectEvent(type));
    }

    public void joinAudio(boolean muted, boolean auto, AudioJoinListener listener) {
        joinAudioWithVoip(muted, auto, listener);
    }

    /** Leaves the meet's audio (the meet itself goes on). */
    public void leaveAudio(com.belrazo.meetsdk.Callback<Void> callback) {
        NetworkQualityMonitor audio = audioComponent;
        audioComponent = null;
        if (audio instanceof AudioProvider) {
            ((AudioProvider) audio).quit(callback);
            postAudioEvent(1795);
        } else {
            done(callback);
        }
    }

    /** Watches where the meet audio goes (speaker, headset, bluetooth). */
    public AudioDeviceManager getAudioDeviceManager() {
        if (audioDeviceManager == null) {
            audioDeviceManager = new AudioDeviceManager(AppContext.getContext());
        }
        return audioDeviceManager;
    }

    private AudioDeviceManager audioDeviceManager;

    public AudioController getAudioRouteManager() {
        if (audioController == null) {
            audioController = new AudioController(AppContext.getContext());
        }
        return audioController;
    }

    public void sendDtmfCode(char code) {
        MeetSessionCore s = session();
        if (s != null) {
            s.sendDtmfCode(code);
        }
    }

    /** A phone call came in: leaves the meet audio and remembers to come back. */
    public void saveAndLeaveVoip() {
        voipSaved = audioComponent != null;
        if (voipSaved) {
            leaveAudio(null);
        }
    }

    /** The phone call is over: joins the meet audio again when it was left for it. */
    public void restoreVoipFromPrefs() {
        if (voipSaved && isMeetInProgress()) {
            voipSaved = false;
            joinAudioWithVoip(false, true, null);
        }
    }

    public void suspendSpeakerState() {
        speakerSuspended = true;
        getAudioRouteManager().setSpeakerOn(false);
    }

    public void restoreSpeakerState() {
        if (speakerSuspended) {
            speakerSuspended = false;
            getAudioRouteManager().setSpeakerOn(true);
        }
    }

    private VideoMainView videoMainView;

    /** The video area of the meet while its video is joined, else null. */
    public VideoMainView getVideoMainView() {
        if (videoComponent == null) {
            return null;
        }
        if (videoMainView == null) {
            videoMainView = new VideoMainView(AppContext.getContext());
        }
        return videoMainView;
    }

    public boolean isVideoJoined() {
        return videoComponent != null;
    }

    public boolean isVideoJoining() {
        return videoJoining;
    }

    /** Whether my camera is sent to the meet. */
    public boolean isVideoPublishing() {
        return videoPublishing;
    }

    public void setVideoRecovered(boolean recovered) {
        this.videoRecovered = recovered;
    }

    /** Joins the meet's video (receives the others' video). */
    public void joinVideo(final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        if (videoComponent != null) {
            done(callback);
            return;
        }
        videoJoining = true;
        try {
            s.joinVideo(new MeetingRoom.MeetingRoomListener() {
            }, new com.belrazo.meetsdk.Callback<MeetingRoom>() {
                @Override
                public void onCompleted(MeetingRoom result) {
                    videoJoining = false;
                    videoComponent = result;
                    done(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    videoJoining = false;
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            videoJoining = false;
            Log.e(TAG, "joinVideo", e);
            fail(callback, 1285);
        }
    }

    public void joinVideo2(com.belrazo.meetsdk.Callback<Void> callback) {
        joinVideo(callback);
    }

    /** Leaves the meet's video; my camera stops too. */
    public void quitVideo() {
        MeetingRoom video = videoComponent;
        videoComponent = null;
        if (videoMainView != null) {
            videoMainView.setOwnerView(null);
            videoMainView = null;
        }
        videoPublishing = false;
        videoOn = false;
        if (video instanceof VideoProvider) {
            ((VideoProvider) video).quit(null);
        }
    }

    /** Sends my camera (this one) to the meet; joins the video first when needed. */
    public void turnOnMyVideo(final CameraController.CameraFacing facing, final com.belrazo.meetsdk.Callback<Void> callback) {
        if (videoComponent == null) {
            joinVideo(new com.belrazo.meetsdk.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    turnOnMyVideo(facing, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
            return;
        }
        if (facing != null) {
            cameraIndex = facing.getValue();
        }
        videoPublishing = true;
        videoOn = true;
        done(callback);
    }

    public void turnOffMyVideo(com.belrazo.meetsdk.Callback<Void> callback) {
        videoPublishing = false;
        videoOn = false;
        done(callback);
    }

    public void startVideoWithCamera(int cameraPos, com.belrazo.meetsdk.Callback<Void> callback) {
        CameraController.CameraFacing[] all = CameraController.CameraFacing.values();
        if (cameraPos < 0 || cameraPos >= all.length) {
            fail(callback, 1283);
            return;
        }
        turnOnMyVideo(all[cameraPos], callback);
    }

    public void startVideo() {
        startVideoWithCamera(cameraIndex, null);
    }

    /** Switches my camera (1283: no such camera). */
    public void switchCamera(int index, com.belrazo.meetsdk.Callback<Void> callback) {
        if (index < 0 || index >= CameraController.CameraFacing.values().length) {
            fail(callback, 1283);
            return;
        }
        cameraIndex = index;
        done(callback);
    }

    public void setCamera(int index, com.belrazo.meetsdk.Callback<Void> callback) {
        switchCamera(index, callback);
    }

    public List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(android.Manifest.permission.RECORD_AUDIO);
        if (videoOn) {
            permissions.add(android.Manifest.permission.CAMERA);
        }
        return permissions;
    }

    // ---- recording

    /** Starts, pauses, resumes or stops the recording of the live meet. */
    public void setRecordingStatus(SessionController.SessionState state) {
        MeetSessionCore s = session();
        if (s == null || state == null) {
            return;
        }
        switch (state) {
            case STARTED:
                s.startRecording(null);
                break;
            case PAUSED:
                s.pauseRecording(null);
                break;
            case RESUMED:
                s.resumeRecording(null);
                break;
            default:
                s.stopRecording(null);
                break;
        }
    }

    public void startRecording(final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        s.startRecording(new com.belrazo.meetsdk.Callback<String>() {
            @Override
            public void onCompleted(String result) {
                done(callback);
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void stopRecordingAndSave(com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        s.stopRecording(callback);
    }

    public SessionController.SessionState getRecordingSessionState() {
        MeetSessionCore s = session();
        return s == null ? SessionController.SessionState.STOPPED : s.getRecordingState();
    }

    public MeetingSdk.RecordingState getRecordingState() {
        switch (getRecordingSessionState()) {
            case STARTED:
            case RESUMED:
                return MeetingSdk.RecordingState.Recording;
            case PAUSED:
                return MeetingSdk.RecordingState.Paused;
            default:
                return MeetingSdk.RecordingState.None;
        }
    }

    /** The recording state as the engine reports it. */
    public MeetingSdk.SessionState getRecordingStatus() {
        MeetSessionCore s = session();
        return s == null ? MeetingSdk.SessionState.Stopped : s.getRecordingStatus();
    }

    public boolean isAnyRecording() {
        return getRecordingSessionState() != SessionController.SessionState.STOPPED;
    }

    // ---- sharing

    /** Runs the action on the file presenting component, joining it first when needed. */
    private void withFileShare(final com.belrazo.meetsdk.Callback<Void> callback, final FileShareAction action) {
        final MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        if (s.getFilePresentingProvider() != null) {
            action.run(s.getFilePresentingProvider());
            return;
        }
        joinFileShare(new com.belrazo.meetsdk.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (s.getFilePresentingProvider() == null) {
                    fail(callback, 770);
                } else {
                    action.run(s.getFilePresentingProvider());
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    private interface FileShareAction {
        void run(FilePresentingProviderImpl provider);
    }

    public void joinFileShare(final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        try {
            s.joinFilePresenting(null, new com.belrazo.meetsdk.Callback<DocumentViewer>() {
                @Override
                public void onCompleted(DocumentViewer result) {
                    fileShareViewer = result instanceof MeetChatView ? (MeetChatView) result : null;
                    done(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinFileShare", e);
            fail(callback, 770);
        }
    }

    public void startShareWithFile(final String path, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.loadDocument(path, toResult(callback)));
    }

    public void startShareWithUri(final android.net.Uri uri, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.openUri(uri, toResult(callback)));
    }

    public void startShareLink(final android.net.Uri uri, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.openUri(uri, toResult(callback)));
    }

    public void startShareUrlFile(final String url, final String name, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.renameBinder(url, name, toResult(callback)));
    }

    public void startShareWebNote(final String path, final String name, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.shareWebNote(path, name, toResult(callback)));
    }

    public void startShareVideoFile(final String url, final String name, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.renameItem(url, name, toResult(callback)));
    }

    /** Shares a new whiteboard the size of this screen. */
    public void startShareWhiteBoard(final String name, final com.belrazo.meetsdk.Callback<Void> callback) {
        final android.util.DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        withFileShare(callback, p -> p.editMessage(dm.widthPixels, dm.heightPixels, name, toResult(callback)));
    }

    public void startShareGeoLocation(final String snapshotPath, final String name, final long latitude, final long longitude,
                                      final String iconPath, final java.util.Map<String, String> args,
                                      final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.sendMessage(snapshotPath, name, latitude, longitude, iconPath, args, toResult(callback)));
    }

    public void startShareBinderFiles(final String title, final List<BinderFile> files, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.attachFiles(title, files, toResult(callback)));
    }

    public void startShareAgentFiles(final BotVariant variant, final NestedEntity entity, final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.sharePage(variant, entity, toResult(callback)));
    }

    /** Shares again the file the meet presented last. */
    public void startShareExistedFiles(final com.belrazo.meetsdk.Callback<Void> callback) {
        withFileShare(callback, p -> p.deleteConversation(toResult(callback)));
    }

    /** Shares a page, or a file of the meet board. */
    public void startShareEntity(final Object entity, final com.belrazo.meetsdk.Callback<Void> callback) {
        if (entity instanceof PageEntity) {
            withFileShare(callback, p -> p.savePage((PageEntity) entity, toResult(callback)));
        } else if (entity instanceof BinderFile) {
            startShareBinderFiles(getMeetId(), Collections.singletonList((BinderFile) entity), callback);
        } else {
            fail(callback, 2);
        }
    }

    /** A shared file changed: the sharing view shows it again. */
    public void updateSharingFile(BinderFile file, com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null || s.getFilePresentingProvider() == null) {
            fail(callback, 770);
            return;
        }
        s.getFilePresentingProvider().onFileUpdated(file);
        done(callback);
    }

    public void quitFileShare(com.belrazo.meetsdk.Callback<Void> callback) {
        fileShareViewer = null;
        MeetSessionCore s = session();
        if (s == null || s.getFilePresentingProvider() == null) {
            done(callback);
            return;
        }
        s.getFilePresentingProvider().close(toResult(callback));
    }

    public PageEntity getSharingPage() {
        LiveSessionInteractorImpl l = live();
        return l == null ? null : l.getSharingPage();
    }

    public List<BinderFile> getAllBinderFiles() {
        MeetSessionCore s = session();
        return s == null ? null : s.getBinderList();
    }

    public boolean hasFilesToSave() {
        List<BinderFile> files = getAllBinderFiles();
        return files != null && !files.isEmpty();
    }

    /** The name of the folder the meet's files are copied to: its topic and date. */
    public String genFolderNameForMeetFiles() {
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm", java.util.Locale.getDefault()).format(new java.util.Date());
        String topic = getTopic();
        return TextUtils.isEmpty(topic) ? date : topic + " " + date;
    }

    public void startScreenShare(Object in, final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        try {
            // the session refuses a null view listener; nothing here follows the shared view
            s.startScreenShare(in, new ShareView.ShareViewListener() {
            }, new com.belrazo.meetsdk.Callback<ShareView>() {
                @Override
                public void onCompleted(ShareView result) {
                    screenShareStarted = true;
                    done(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "startScreenShare", e);
            fail(callback, 520);
        }
    }

    /** Views the screen someone shares (520: none). */
    public void joinScreenShare(final com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            fail(callback, 259);
            return;
        }
        try {
            s.joinScreenShare(null, new com.belrazo.meetsdk.Callback<ShareView>() {
                @Override
                public void onCompleted(ShareView result) {
                    screenShareView = result;
                    screenShareController = new ScreenShareController();
                    done(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinScreenShare", e);
            fail(callback, 520);
        }
    }

    public void quitScreenShare(com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        screenShareStarted = false;
        screenShareView = null;
        screenShareController = null;
        if (s == null || s.getScreenShareProvider() == null) {
            done(callback);
            return;
        }
        s.getScreenShareProvider().stop(callback);
    }

    private ScreenShareController screenShareController;
    private MeetChatView fileShareViewer;

    /** The controller of the shared screen I view (its annotation session), or null. */
    public ScreenShareController getScreenShareController() {
        return screenShareController;
    }

    /** The file presenting component of the meet once joined, or null. */
    public MeetChatView getFileShareProvider() {
        return fileShareViewer;
    }

    /** The sharing page's action panel stays hidden while the participant panel is open over it. */
    public boolean isActionPanelHidden() {
        return floatViewRefresh;
    }

    public ShareView getScreenShareSession() {
        return screenShareView;
    }

    /** The screen someone shares, as joined (null until joined). */
    public ShareView getScreenShareClient() {
        return screenShareView;
    }

    /** The shared screen is not shown while the meet screen is in the background. */
    public boolean isScreenShareSuppressed() {
        return inBackground;
    }

    public boolean isScreenShareActive() {
        return isScreenSharingStarted();
    }

    /** Whether I share my screen. */
    public boolean isScreenSharing() {
        return screenShareStarted && isScreenSharingStarted();
    }

    public boolean isFileSharing() {
        return isFilePresenting();
    }

    public boolean isCoBrowsing() {
        return isQuaraRaActive();
    }

    public void joinQuaraRa(MeetingSession.MeetingConfig config) {
        MeetSessionCore s = session();
        if (s == null) {
            return;
        }
        try {
            s.joinQuaraRa(config, error -> quaraRaSession = null, new com.belrazo.meetsdk.Callback<MeetingSession>() {
                @Override
                public void onCompleted(MeetingSession result) {
                    quaraRaSession = result;
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.w(TAG, "joinQuaraRa failed: {}", error.getCode());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinQuaraRa", e);
        }
    }

    public void quitQuaraRa2(com.belrazo.meetsdk.Callback<Void> callback) {
        quitQuaraRa(callback);
    }

    public void forceEndQuaraRa(com.belrazo.meetsdk.Callback<Void> callback) {
        quitQuaraRa(callback);
    }

    /** Stops every sharing of the meet: screen, file, co-browse. */
    public void endAllSharing(final com.belrazo.meetsdk.Callback<Void> callback) {
        quitScreenShare(null);
        quitQuaraRa(null);
        quitFileShare(callback);
    }

    // ---- chat of the meet

    public void joinChat() {
        MeetSessionCore s = session();
        if (s == null || chatComponent != null) {
            return;
        }
        try {
            s.joinChat(new ParticipantList.RosterListener() {
                @Override
                public void onParticipantsAdded(ParticipantList list, List<RosterEntry> entries) {
                    postChatEvent(2058, entries);
                }

                @Override
                public void onParticipantsRemoved(ParticipantList list, List<RosterEntry> entries) {
                    postChatEvent(2059, entries);
                }
            }, new com.belrazo.meetsdk.Callback<ParticipantList>() {
                @Override
                public void onCompleted(ParticipantList result) {
                    chatComponent = result;
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.w(TAG, "joinChat failed: {}", error.getCode());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinChat", e);
        }
    }

    /** Tells the meet screens about the meet chat's entries (2058 added, 2059 removed). */
    private static void postChatEvent(int type, List<RosterEntry> entries) {
        StickyEventManager.DataEvent event = new StickyEventManager.DataEvent(type);
        event.value = entries;
        StickyEventManager.postEvent(event);
    }

    public ChatProviderImpl getChatProvider() {
        return chatComponent instanceof ChatProviderImpl ? (ChatProviderImpl) chatComponent : null;
    }

    public int getChatMessageCount() {
        return unreadCount;
    }

    // ---- people, roles, lock

    /** The presenter of the meet, or null. */
    public RosterParticipant getPresenterInfo() {
        for (MeetingParticipant p : getParticipants()) {
            if (p instanceof RosterParticipant && ((RosterParticipant) p).isPresenter()) {
                return (RosterParticipant) p;
            }
        }
        return null;
    }

    public RosterParticipant getActiveParticipant() {
        return getSpeakerRoster();
    }

    public boolean hasHostPrivilege() {
        return isHost();
    }

    public boolean isAttendee() {
        return !isHost() && !isPresenter();
    }

    /** Whether the full meet screen is in front (it holds the meet audio then). */
    public boolean hasVoipPrivilege() {
        return isMeetInProgress() && !inBackground;
    }

    /**
     * Takes a participant out of the meet (REMOVE_ROSTER); the participant panel's remove action
     * calls it under this name (its log says "onRemoveParticipant").
     */
    public void transferPresenter(RosterParticipant participant, Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s == null) {
            if (callback != null) {
                callback.onError(259, "Invalid session");
            }
            return;
        }
        s.assignParticipant(participant, callback);
    }

    public void lockMeet(Callback<Void> callback) {
        LiveSessionInteractorImpl l = live();
        if (l == null) {
            if (callback != null) {
                callback.onError(259, "Invalid session");
            }
            return;
        }
        l.lockMeet(callback);
    }

    public void unlockMeet(Callback<Void> callback) {
        LiveSessionInteractorImpl l = live();
        if (l == null) {
            if (callback != null) {
                callback.onError(259, "Invalid session");
            }
            return;
        }
        l.unlockMeet(callback);
    }

    public boolean isMeetLocked() {
        LiveSessionInteractorImpl l = live();
        return l != null && l.isLocked();
    }

    /** The value of a tag of the meet's board, or the default. */
    public String findRosterNumber(String tagName, String defaultValue) {
        Binder2 binder = getBinderObject();
        List<KeyValue> tags = binder == null || TextUtils.isEmpty(tagName) ? null : binder.getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && tagName.equals(tag.getName())) {
                    return tag.getValue();
                }
            }
        }
        return defaultValue;
    }

    /** Invites people to the live meet. */
    public void inviteToMeet(List<String> phoneNumbers, List<String> emails, List<String> userIds, List<String> uniqueIds,
                              List<String> teamIds, java.util.Map<String, List<String>> crossOrgIds, String message,
                              com.belrazo.meetsdk.Callback<Void> callback) {
        InviteesVO invitees = new InviteesVO();
        invitees.setPhoneNumbers(phoneNumbers);
        invitees.setEmails(emails);
        invitees.setUserIds(userIds);
        invitees.setUniqueIds(uniqueIds);
        invitees.setTeamIds(teamIds);
        invitees.setInviteesMap(crossOrgIds);
        inviteToMeetByVo(invitees, message, callback);
    }

    // ---- meet facts

    public void getMeetObj(final Callback<Meet> callback) {
        queryMeetBinder(getSessionKey(), false, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (callback != null) {
                    callback.onCompleted(binder == null ? null : new MeetImpl(binder));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /** The dial-in numbers of the live meet. */
    public List<Choice> getTelephonyNumbers() {
        MeetSessionCore s = session();
        List<Choice> list = s == null ? null : s.getTelephonyCallinNumbers();
        return list == null ? Collections.<Choice>emptyList() : list;
    }

    /** The dial-in numbers as one line ("code label, code label"), for a shared invitation. */
    public static String formatDialInNumbers(List<Choice> numbers) {
        StringBuilder sb = new StringBuilder();
        if (numbers != null) {
            for (Choice c : numbers) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(c.getCode()).append(' ').append(c.getLabel());
            }
        }
        return sb.toString();
    }

    public void getMeetTelConf(String sessionKey, Callback<List<Choice>> callback) {
        if (callback != null) {
            callback.onCompleted(getTelephonyNumbers());
        }
    }

    public boolean hasTelephony() {
        return !getTelephonyNumbers().isEmpty();
    }

    public boolean isIxvaLorAvailable() {
        return hasTelephony();
    }

    private static final String CALL_IN_PREFS = "meet_call_in";

    /** Remembers the dial-in region and number the user chose last. */
    public static void saveLastCallIn(Context context, String location, String number) {
        context.getSharedPreferences(CALL_IN_PREFS, Context.MODE_PRIVATE).edit()
                .putString("location", location).putString("number", number).apply();
    }

    /** The dial-in region and number chosen last ({location, number}), or null. */
    public static String[] getLastCallInInfo(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(CALL_IN_PREFS, Context.MODE_PRIVATE);
        String location = prefs.getString("location", null);
        if (location == null) {
            return null;
        }
        return new String[]{location, prefs.getString("number", null)};
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /** Gives up reconnecting: leaves the meet. */
    public void cancelReconnect() {
        reconnecting = false;
        leaveMeet2(null);
    }

    public void setFloatViewRefresh(boolean refresh) {
        this.floatViewRefresh = refresh;
    }

    /** Why a call can't be accepted now (already in a meet), or null. */
    public MeetError checkMeetPreconditions(Object unused) {
        return session() != null ? MeetErrorImpl.fromCode(258) : null;
    }

    /** Accepts a phone (PBX) call: joins its meet and gives its call session. */
    public void joinPBXCall(final Call call, final ApiCallback<CallSession> callback) {
        joinMeetByKey(call.getMeetId(), new MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                if (callback != null) {
                    callback.onCompleted(new CallSessionImpl(call, new MeetSessionImpl(getUserBinder())));
                }
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        }, null);
    }

    /** Starts a meet of these people without sharing anything. */
    public void startMeetNoShare(String topic, List<Object> invitees, boolean audioOnly, MeetStartListener listener) {
        startMeetWithOptions(topic, null, null, audioOnly, false, false, listener);
    }

    /** Locks or unlocks the page editor of a shared page. */
    public void lockPageEditor(PageEntity page, boolean lock) {
        lockWebEditor(page, lock, null);
    }

    public void lockWebEditor(PageEntity page, boolean lock, Callback<Void> callback) {
        this.lockedPage = lock ? page : null;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    private PageEntity lockedPage;

    /** A web note of a shared page was edited: shares the new version. */
    public void updateWebNote(PageEntity page, String path) {
        startShareWebNote(path, page == null ? null : page.getName(), null);
    }

    // ---- MeetingSdk.MeetingSdkListener: the session's events

    @Override
    public void onSessionEnded(MeetingSdk session) {
        Log.i(TAG, "onSessionEnded");
        meetInProgressFlag = false;
        autoJoiningAudio = false;
        meetFlags = false;
        videoOn = false;
        unreadCount = 0;
        if (audioComponent != null) {
            audioComponent = null;
            postAudioEvent(1795);
        }
        videoComponent = null;
        if (videoMainView != null) {
            videoMainView.setOwnerView(null);
            videoMainView = null;
        }
        screenShareView = null;
        screenShareController = null;
        fileShareViewer = null;
        chatComponent = null;
        videoPublishing = false;
        screenShareStarted = false;
        reconnecting = false;
    }

    @Override
    public void onSharingStarted(MeetingSdk session, MeetingSdk.MeetingMode type) {
    }

    @Override
    public void onSessionStartReconnecting(MeetingSdk session) {
        reconnecting = true;
    }

    @Override
    public void onSharingStopped(MeetingSdk session, MeetingSdk.MeetingMode type) {
    }

    @Override
    public void onParticipantJoined(MeetingSdk session, MeetingParticipant participant) {
        postRosterEvent(1025, participant);
    }

    @Override
    public void onRecordingStatusChanged(MeetingSdk session, MeetingSdk.SessionState state) {
        StickyEventManager.FlagEvent event = new StickyEventManager.FlagEvent(1281);
        event.setData(state == MeetingSdk.SessionState.Started ? MeetingSdk.RecordingState.Recording
                : state == MeetingSdk.SessionState.Paused ? MeetingSdk.RecordingState.Paused : MeetingSdk.RecordingState.None);
        StickyEventManager.postEvent(event);
    }

    @Override
    public void onParticipantLeft(MeetingSdk session, MeetingParticipant participant) {
        postRosterEvent(1027, participant);
    }

    @Override
    public void onParticipantUpdated(MeetingSdk session, MeetingParticipant participant) {
        postRosterEvent(1026, participant);
    }

    /** Tells the meet screens (roster events 1025 joined, 1026 updated, 1027 left) about a participant. */
    private static void postRosterEvent(int type, MeetingParticipant participant) {
        if (participant instanceof RosterParticipant) {
            StickyEventManager.BinderPageEvent event = new StickyEventManager.BinderPageEvent(type);
            event.page = (RosterParticipant) participant;
            StickyEventManager.postEvent(event);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MeetingSdk session) {
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public void onSessionReconnected(MeetingSdk session) {
        reconnecting = false;
    }
}
