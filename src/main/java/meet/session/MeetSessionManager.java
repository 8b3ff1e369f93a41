/*
 * Coordinates at most one meeting session at a time: it creates a MeetSessionCore, joins it,
 * relays the listener events it receives to the caller's listener, and clears up when the session
 * ends or fails to end. Both join paths use startSession. joinSessionWhenConnected defers the join
 * until the client reports CONNECTED and fails it after 30 seconds. joinSessionOnline joins at
 * once, but only if the cached user state is ONLINE. Sessions whose end failed are queued, up to
 * five, and checkGhostMeets later sends a leave or end request for the oldest.
 */
package meet.session;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingSdk.GhostSession;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import com.belrazo.sdk.common.ApiCallback;
import app.meet.error.MeetErrorImpl;
import proxy.PrefsStore;
import meeting.sdk.BinderSdk;
import meeting.sdk.BinderSdk.ConnectionState;
import meeting.sdk.BinderSdk.ErrorType;
import meeting.sdk.BinderSdk.ProxyError;
import meeting.sdk.BinderSdk.ResponseCallback;
import meeting.sdk.BinderSdk.SyncState;
import util.StringUtils;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Session Manager manages the lifecycle of a session such as initialize, join and end.
 * Only a single session is allowed at one time.
 */
public class MeetSessionManager implements MeetingSdk.MeetingSdkListener {
    private static final String TAG = MeetSessionManager.class.getSimpleName();

    // broadcasts the state of the current session.
    private MeetingSdk.MeetingSdkListener listener;

    /**
     * Non-null from startSession until cleanupSession; while it is set, both join methods refuse a
     * second session with code 258.
     */
    private MeetSessionCore session;
    private BinderSdk client;
    private Application appContext;

    private static MeetSessionManager instance = new MeetSessionManager();

    /**
     * new Handler() binds to the looper of the thread that first loads this class, and the join
     * timeout runs there.
     */
    private Handler handler = new Handler();

    /**
     * Set while joinSessionWhenConnected waits, and it blocks a second call of that method until
     * the join succeeds, fails, times out or the session ends.
     */
    private Callback<MeetingSdk> pendingCallback = null;
    private JoinAction pendingJoinAction = null;

    /**
     * Cached by the listeners that joinSessionOnline registers; isOnline reads userState.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private SyncState userState = SyncState.NONE;

    /**
     * Holds at most five sessions; offer drops a new one when the queue is full instead of
     * blocking.
     */
    private BlockingQueue<GhostSession> ghostSessions = new ArrayBlockingQueue<>(5);

    private MeetSessionManager() {
        Log.w(TAG, "MxSessionManager");
    }

    /**
     * Ends the core through cleanup4, then drops the listener and any deferred join so that late
     * callbacks and connection events no longer act. pendingCallback is left as is, and callers
     * clear it themselves.
     */
    private void cleanupSession() {

        Log.d(TAG, "cleanupForApp start");

        if (session != null) {
            session.cleanup4();
            session = null;
        }
        listener = null;
        pendingJoinAction = null;
        Log.i(TAG, "cleanupForApp end");
    }

    private void startSession(final SessionController.SessionConfig config, final MeetingSdk.MeetingSdkListener listener,
                              final Callback<MeetSessionCore> callback) {
        Log.d(TAG, "joinSessionForApp config=" + config);

        // The new core replaces the field before joining; core keeps a reference so that a later
        // completion can tell whether this session is still the current one.
        session = new MeetSessionCore(this.appContext, client, null);
        final MeetSessionCore core = session;
        session.setEndListener(new SessionController.SessionEndListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanupSession();
            }

            @Override
            public void onSessionEndFailed(GhostSession session, int errorCode, String errorMessage) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", errorCode, errorMessage);

                // Each distinct failed session is queued once, with contains comparing by equals.
                if (!ghostSessions.contains(session)) {
                    Log.d(TAG, "onSessionEndFailed: ghost session found, session={}", session);
                    ghostSessions.offer(session);
                }

                cleanupSession();
            }
        });

        // The listener given here receives session events; both join paths pass this manager,
        // which forwards them to the caller's listener.
        session.joinSession2(config, new Callback<String>() {
            @Override
            public void onCompleted(String s) {
                // Completion is reported only if this core is still the current session, so a join
                // that finishes after cleanup or replacement is ignored; failures are reported
                // regardless.
                if (callback != null && session == core) {
                    callback.onCompleted(core);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "joinSession onFailed error=" + error.toString());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        }, listener);
    }

    /**
     * Does nothing for a null session, as when the ghost queue is empty, or for one without an id.
     * It first looks up the meet binder, and only when one comes back with the call flag does it
     * send END_MEET for a hosted session or LEAVE_MEET otherwise.
     */
    private void leaveGhostSession(final GhostSession session, final ApiCallback<Void> callback) {
        if (session == null) {
            return;
        }

        Log.d(TAG, "leaveGhostSession: session={}", session);

        if (StringUtils.isEmpty(session.sessionId)) {
            return;
        }

        retrieveMeetBinder(session.sessionId, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder == null || !userBinder.hasMxCallFlag()) {
                    return;
                }

                final ApiRequest req = new ApiRequest(session.isHost ? "END_MEET" : "LEAVE_MEET");
                req.setRequestId(UUID.randomUUID().toString());
                req.addParam("meet_key", session.sessionId);
                client.sendRequest(req, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse, String s1) {
                        // A not-found reply is treated like success, so the callback sees
                        // completion in either case.
                        if (apiResponse.isSuccess() || apiResponse.isNotFound()) {
                            callback.onCompleted(null);
                        } else {
                            callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                        }
                    }
                });
            }

            // A failed lookup ends the attempt without calling the caller's callback.
            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Calls back only when a request is sent: an empty key or a null client returns without
     * invoking the callback. On success the binder is built from the response's id and the current
     * user id, and it is null if the response has no data.
     */
    private void retrieveMeetBinder(final String sessionKey, final ApiCallback<UserBinder> callback) {
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }

        if (client != null) {
            ApiRequest apiRequest = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            apiRequest.setRequestId(UUID.randomUUID().toString());
            apiRequest.setObjectId(client.getUserId());
            apiRequest.addParam("meet_key", sessionKey);
            Log.d(TAG, "retrieveMeetBinder(), req={}", apiRequest);

            client.sendRequest(apiRequest, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse, String s1) {
                    if (apiResponse.getStatus() == ApiResponse.Status.SUCCESS) {
                        UserBinder onlineBinder = null;
                        ResponseData responseData = apiResponse.getData();
                        if (responseData != null) {
                            onlineBinder = new UserBinder();
                            onlineBinder.setId(responseData.getString("id"));
                            onlineBinder.setObjectId(client.getUserId());
                        }
                        if (callback != null) {
                            callback.onCompleted(onlineBinder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Throws unless it is called on the thread of the main looper.
     */
    public static void checkMainThread() throws Exception {
        if (!MeetSessionManager.isMainThread()) {
            throw new Exception("The API must be called in Main Thread!");
        }
    }

    /**
     * Initialize the session manager when the application process is started.
     *
     * @param appContext Application context.
     */
    public void initialize(Application appContext) throws Exception {
        Log.d(TAG, "initialize appContext=" + appContext);
        this.appContext = appContext;
        // For a null appContext, register throws here, so PrefsStore never gets the context.
        ActivityTracker.getInstance().register(appContext);
        PrefsStore.getInstance().setContext(appContext);
    }

    /**
     * Starts a session once the client is connected, without checking whether the client is
     * logged in to server and online or not.
     *
     * @param sessionKey A session key.
     * @param config     Configuration for the session.
     * @param listener   A listener to receive session status.
     * @param callback   The callback handler for session join operation.
     */
    public void joinSessionWhenConnected(Application appContext, String sessionKey, final BinderSdk client, final SessionController.SessionConfig config,
                                         final MeetingSdk.MeetingSdkListener listener, final Callback<MeetingSdk> callback) {

        Log.d(TAG, "joinSession config=" + config);
        // Refuses with code 258 while a session exists or another connected join is still waiting.
        if (session != null || pendingCallback != null) {
            callback.onFailed(MeetErrorImpl.fromCode(258));
            return;
        }

        // set binder sdk to meeting sdk module
        this.client = client;
        this.appContext = appContext;
        this.listener = listener;
        // Kept in a field so that the timeout, the join result and onSessionEnded can each
        // complete or drop it, and only the first of them reports.
        this.pendingCallback = callback;

        // Create a cleanup function to handle join failed situation
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // Fires 30 seconds after the call unless it was removed; if the join has not
                // reported yet, it tears down and fails with code 4.
                if (pendingCallback != null) {
                    cleanupSession();
                    pendingCallback.onFailed(MeetErrorImpl.fromCode(4));
                    pendingCallback = null;
                }
            }
        };

        // Deferred until the connection listener below sees CONNECTED; cleanupSession clears it,
        // so a join that timed out never starts.
        pendingJoinAction = new JoinAction() {
            @Override
            public void run() {
                startSession(config, MeetSessionManager.this, new Callback<MeetSessionCore>() {

                    @Override
                    public void onCompleted(MeetSessionCore meetSession) {
                        // Removing the timer first keeps it from failing a session that has
                        // already joined.
                        handler.removeCallbacks(timeout);
                        meetSession.setSessionValid(true);
                        Log.i(TAG, "Join session as anonymous user successfully");

                        if (pendingCallback != null) {
                            pendingCallback.onCompleted(meetSession);
                            pendingCallback = null;
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "Join session as anonymous user failed and error code is " +
                                error.getErrorCode() + ", error message is " + error.getErrorMessage());

                        handler.removeCallbacks(timeout);
                        cleanupSession();

                        if (pendingCallback != null) {
                            pendingCallback.onFailed(error);
                            pendingCallback = null;
                        }
                    }
                });
            }
        };

        // Start a timeout timer in 30 seconds
        handler.postDelayed(timeout, 30000L);

        // Start session when client is connected
        this.client.addConnectionListener(new BinderSdk.ConnectionListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState connectionState, ProxyError proxyError, ErrorType errorType) {
                Log.i(TAG, "connectionState is " + connectionState);
                // Runs the deferred join once, on the first CONNECTED event, then clears it so
                // that later events do nothing.
                if (connectionState == ConnectionState.CONNECTED) {
                    if (pendingJoinAction != null) {
                        pendingJoinAction.run();
                        pendingJoinAction = null;
                    }
                }
            }
        });
    }

    /**
     * Starts a session if the client is online.
     *
     * @param sessionKey A session key.
     * @param config     Configuration for the session.
     * @param listener   A listener to receive session status.
     * @param callback   The callback handler for session join operation.
     */
    public void joinSessionOnline(Application appContext, String sessionKey, final BinderSdk client, final SessionController.SessionConfig config,
                                  final MeetingSdk.MeetingSdkListener listener, final Callback<MeetSessionCore> callback) {
        Log.d(TAG, "joinSession config=" + config);

        // Unlike the connected path, this checks only for an existing session; a waiting connected
        // join is not considered.
        if (session != null) {
            callback.onFailed(MeetErrorImpl.fromCode(258));
            return;
        }
        // set binder sdk to meeting sdk module
        this.client = client;
        this.appContext = appContext;
        // These listeners keep the cached states current for isOnline after this call.
        client.addConnectionListener(new BinderSdk.ConnectionListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState connectionState, ProxyError proxyError, ErrorType errorType) {
                MeetSessionManager.this.connectionState = connectionState;
                Log.w(TAG, "onConnectionStateChanged state=" + connectionState);
            }
        });

        client.addSyncListener(new BinderSdk.SyncListener() {

            @Override
            public void onUserStateChanged(SyncState userState, int errCode) {
                Log.w(TAG, "onUserStateChanged state=" + userState);
                // Null states are ignored, so the last known state is kept.
                if (userState != null) {
                    MeetSessionManager.this.userState = userState;
                }
            }
        });

        // Both checks read cached state, taken from the client now and kept by the listeners above.
        // Code 272 means not connected; code 273 means connected but not logged in.
        this.connectionState = client.getConnectionState();
        this.userState = client.getSyncState();
        if (!this.isOnline()) {
            if (connectionState != ConnectionState.CONNECTED) {
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(272,
                        "Client doesn't connect to Server!"));
            } else {
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(273,
                        "Client doesn't login to Server"));
            }

            return;
        }

        // The caller's listener is stored only after the online check passes, so a refused join
        // leaves any earlier listener in place.
        this.listener = listener;
        startSession(config, this, new Callback<MeetSessionCore>() {

            @Override
            public void onCompleted(MeetSessionCore meetSession) {
                meetSession.setSessionValid(true);
                if (callback != null) {
                    callback.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                // A failed join is torn down here, which also clears the listener stored above.
                cleanupSession();

                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    // MeetingSdk.MeetingSdkListener implementation.
    @Override
    public void onSharingStarted(MeetingSdk session, MeetingSdk.MeetingMode type) {
        // Each listener method here only forwards to the stored listener, which is null before a
        // join and after cleanupSession, so events at those times are dropped.
        Log.w(TAG, "onComponentStarted type=" + type);
        if (listener != null) {
            listener.onSharingStarted(session, type);
        }
    }

    @Override
    public void onSessionStartReconnecting(final MeetingSdk session) {
        Log.w(TAG, "onSessionStartReconnecting");
        if (listener != null) {
            listener.onSessionStartReconnecting(session);
        }
    }

    @Override
    public void onSharingStopped(MeetingSdk session, MeetingSdk.MeetingMode type) {
        Log.w(TAG, "onComponentStopped type=" + type);
        if (listener != null) {
            listener.onSharingStopped(session, type);
        }
    }

    @Override
    public void onParticipantJoined(MeetingSdk session, MeetingParticipant participant) {
        Log.d(TAG, "onRosterEnter participant=" + participant);
        if (listener != null) {
            listener.onParticipantJoined(session, participant);
        }
    }

    @Override
    public void onRecordingStatusChanged(MeetingSdk session, MeetingSdk.SessionState state) {
        Log.w(TAG, "onRecordingStatusChanged");
        if (listener != null) {
            listener.onRecordingStatusChanged(session, state);
        }
    }

    @Override
    public void onParticipantLeft(MeetingSdk session, MeetingParticipant participant) {
        Log.d(TAG, "onRosterLeft participant=" + participant);
        if (listener != null) {
            listener.onParticipantLeft(session, participant);
        }
    }

    @Override
    public void onParticipantUpdated(MeetingSdk session, MeetingParticipant participant) {
        Log.d(TAG, "onRosterUpdate participant=" + participant);
        if (listener != null) {
            listener.onParticipantUpdated(session, participant);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MeetingSdk session) {
        Log.w(TAG, "onSessionReconnectTimeout");
        if (listener != null) {
            listener.onSessionReconnectTimeout(session);
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (listener != null) {
            listener.onConnectionChanged(connected);
        }
    }

    @Override
    public void onSessionReconnected(MeetingSdk session) {
        Log.w(TAG, "onSessionReconnected");
        if (listener != null) {
            listener.onSessionReconnected(session);
        }
    }

    @Override
    public void onSessionEnded(MeetingSdk session) {
        Log.w(TAG, "onSessionEnded ");
        // Ending the session drops any waiting join callback so the timeout can no longer fail it;
        // the session field is cleared only through the end listener set in startSession.
        pendingCallback = null;
        if (listener != null) {
            listener.onSessionEnded(session);
        }
    }

    /**
     * Handles one ghost session per call and only while connected; poll removes it from the queue
     * before the requests are sent, so a failed attempt is not retried.
     */
    public void checkGhostMeets() {
        Log.d(TAG, "checkGhostMeets");
        if (client == null) {
            return;
        }

        if (client.getConnectionState() == ConnectionState.CONNECTED) {
            leaveGhostSession(ghostSessions.poll(), new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "leaveOrEndGhostSession: completed");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "leaveOrEndGhostSession: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Same shape as Runnable, used only for the deferred join.
     */
    private interface JoinAction {
        void run();
    }

    /**
     * The instance is created when the class loads, so this never returns null.
     */
    public static MeetSessionManager getInstance() {
        return instance;
    }

    /**
     * True only when the current thread's looper is the main one; a thread without a looper gets
     * false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Drops queued sessions without sending any leave or end request.
     */
    public void clearGhostSessions() {
        ghostSessions.clear();
    }

    public MeetSessionCore getSession() {
        return this.session;
    }

    /**
     * Return whether this client is online or not.
     *
     * @return True means the client is online. Otherwise false means it's offline.
     */
    public boolean isOnline() {
        // Reads the cached sync state, which joinSessionOnline refreshes from the client and its
        // sync listener.
        return this.userState == SyncState.ONLINE;
    }


}
