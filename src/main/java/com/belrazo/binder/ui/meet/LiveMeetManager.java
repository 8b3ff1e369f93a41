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
        Application app = (Application) AppContext.getContext().getApplicationContext();
        MeetSessionManager.getInstance().joinSessionOnline(app, config.sessionId, LoggerProvider.getInstance(), config, this,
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
    public void startScheduledMeet2(UserBinder meet, SessionController.SessionConfig config, boolean audioOn, MeetStartListener listener) {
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
        openSession(newConfig(topic), listener, null);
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

    public void joinScheduledMeet2(UserBinder meet, MeetJoinListener listener) {
        joinMeetByKey(meet.getMeetSessionKey(), listener, null);
    }

    /** Joins with a name (and the meeting password) when not signed in or for a protected meet. */
    public void joinMeetWithName(String sessionKey, String password, MeetJoinListener listener) {
        SessionController.SessionConfig c = newConfig(null);
        c.sessionId = sessionKey;
        c.extraKey = password;
        openSession(c, null, listener);
    }

    public void joinSessionAsAnonymousForApp2(String sessionKey, String userName, String email, String password,
                                              MeetJoinListener listener) {
        SessionController.SessionConfig c = newConfig(null);
        c.sessionId = sessionKey;
        c.username = userName;
        c.email = email;
        c.extraKey = password;
        openSession(c, null, listener);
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
        callLauncher.joinCall2(meet, callback);
    }

    /** Starts an audio call with a user, in a conversation when the request names one. */
    public void startAudioCall(String topic, User user, CallLauncher.CallRequest request, ApiCallback<CallSession> callback) {
        callLauncher.startCall2(request != null ? request.binder : null, user, topic, request, callback);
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

    public void muteAll2(com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s != null) {
            s.muteAllPeers(callback);
        }
    }

    public void mutePeers2(List<MeetingParticipant> participants, com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s != null) {
            s.mutePeers(new ArrayList<>(participants), callback);
        }
    }

    public void unmutePeers2(List<MeetingParticipant> participants, com.belrazo.meetsdk.Callback<Void> callback) {
        MeetSessionCore s = session();
        if (s != null) {
            s.unmutePeers(new ArrayList<>(participants), callback);
        }
    }

    public void setHostTo2(MeetingParticipant participant) {
        MeetSessionCore s = session();
        if (s != null) {
            s.setHostTo(participant);
        }
    }

    public void setPresenterTo2(MeetingParticipant participant) {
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

    // ---- MeetingSdk.MeetingSdkListener: the session's events

    @Override
    public void onSessionEnded(MeetingSdk session) {
        Log.i(TAG, "onSessionEnded");
        meetInProgressFlag = false;
        autoJoiningAudio = false;
        meetFlags = false;
        videoOn = false;
        unreadCount = 0;
    }

    @Override
    public void onSharingStarted(MeetingSdk session, MeetingSdk.MeetingMode type) {
    }

    @Override
    public void onSessionStartReconnecting(MeetingSdk session) {
    }

    @Override
    public void onSharingStopped(MeetingSdk session, MeetingSdk.MeetingMode type) {
    }

    @Override
    public void onParticipantJoined(MeetingSdk session, MeetingParticipant participant) {
    }

    @Override
    public void onRecordingStatusChanged(MeetingSdk session, MeetingSdk.SessionState state) {
    }

    @Override
    public void onParticipantLeft(MeetingSdk session, MeetingParticipant participant) {
    }

    @Override
    public void onParticipantUpdated(MeetingSdk session, MeetingParticipant participant) {
    }

    @Override
    public void onSessionReconnectTimeout(MeetingSdk session) {
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public void onSessionReconnected(MeetingSdk session) {
    }
}
