/*
 * Runs one meeting session on top of a live-session interactor and up to six feature providers:
 * chat, audio, video, screen share, file presenting and QuaraRa. Public actions check the main
 * thread and the sessionValid flag. Join methods create at most one provider of each kind, record
 * it in its own field and in the providers list, and drop it through the matching reset method
 * when it stops or fails to join. Mute and recording requests go through the audio provider or
 * through BinderSdk API requests. The interactor calls back into this class for session, roster
 * and component events, which are passed on to the app's listeners and to the registered
 * providers. The constructor wires the interactor, setSessionValid(true) opens the gate, and
 * cleanup4 tears everything down.
 */
package meet.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.Choice;
import app.binder.model.RosterParticipant;
import app.callback.LiveSessionInteractor;
import app.callback.EventListener2;
import app.callback.LiveSessionInteractorImpl;
import app.meet2.MeetChatView;
import app.meet2.FilePresentingProviderImpl;
import app.meet.error.MeetErrorImpl;

import api.ApiRequest;
import api.ApiResponse;
import util.TextUtil;
import chat.ChatProviderImpl;
import quarara.QuaraRaManager;
import voip.AudioListeners;
import voip.AudioProvider;
import video.VideoListeners;
import video.VideoProvider;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.DocumentViewer;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingSession;
import com.belrazo.meetsdk.NetworkQualityMonitor;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.ShareView;
import com.belrazo.meetsdk.screenshare.ScreenShareEvents;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The internal component manager of a meeting session
 *
 */
public class MeetSessionCore extends MeetingSdk implements SessionController, LiveSessionInteractor.BinderListener, LiveSessionInteractor.ParticipantListener, LiveSessionInteractor.MeetListener {

    /**
     * Tag for every local log line and for most server-log posts; some postServerLog calls pass
     * the literal "MxSessionCoreImpl" or "MxSessionProvider" string instead.
     */
    private static final String MxSessionProvider = "MxSessionProvider";

    /**
     * Gate checked by the public actions and getters. It changes only through setSessionValid and
     * cleanup4. While false, each action that checks it fails with code 259, and the getters
     * return their defaults (null, empty, STOPPED or "").
     */
    private boolean  sessionValid = false;

    private Context                       context;
    /**
     * Created in initSdk and set to null in cleanup4. Getters that may run after cleanup check it
     * for null before use.
     */
    private LiveSessionInteractorImpl      liveSession;
    /**
     * App-level listener supplied by joinSession2. It receives participant, sharing, recording and
     * reconnect events, and cleanup4 clears it.
     */
    private MeetingSdk.MeetingSdkListener    sessionListener;
    /**
     * Receives both normal-end and failed-end notifications, from notifyEndCallback, endSession,
     * quitSession, onSessionEnded and onSessionReconnectingTimeout.
     */
    private SessionController.SessionEndListener endListener;
    private SessionController.LifecycleCallbacks presenterListener;
    private SessionController.SessionStateListener sessionStateListener;

    /**
     * A non-null provider field means that component is joined or still joining. Its join method
     * refuses a second instance with a code specific to that kind, and the reset method for that
     * kind sets the field back to null.
     */
    private ChatProviderImpl chatProvider;
    private AudioProvider     audioProvider;
    private VideoProvider     videoProvider;
    private ScreenShareProvider      screenShareProvider;
    private FilePresentingProviderImpl filePresentingProvider;
    private QuaraRaManager quaraRaProvider;

    /**
     * Each provider created by a join is also added here so that disconnect, reconnect and
     * reconnect-timeout events reach it. The reset methods remove entries, and releaseComponents
     * and cleanup4 clear the list.
     */
    private ArrayList<SessionCallbacks> providers = new ArrayList<>();

    private BinderSdk sdk;
    /**
     * Set by endSession and quitSession before they ask the interactor to end or leave. Once set,
     * onSessionEnded no longer notifies listeners, and the end or leave callbacks report the
     * result instead.
     */
    private boolean sessionEndRequested = false;
    /**
     * Both flags become true when an audio or video join is attempted. Only cleanup4 sets them
     * back to false; the reset methods leave them as they are.
     */
    private boolean onceJoinedAudio = false;
    private boolean onceJoinedVideo = false;
    /**
     * Lets onSessionUpdated reach the state listener only once after initSdk.
     */
    private boolean meetInfoUpdated;
    /**
     * Holds the joinSession2 callback from the moment startMeet or joinMeet completes until
     * onSessionKeyReceived hands over the key and clears it.
     */
    private Callback<String> sessionCallback;

    /**
     * 是否正在结束会话
     */
    private boolean isEnding;


    /**
     * Notifies endListener first, then completes the caller's callback with null. Used after a
     * successful end or leave, and when there is no interactor to talk to.
     */
    private void notifyEndCallback(Callback<Void> callback) {
        if(endListener != null) {
            endListener.onSessionEnded();
        }
        if(null != callback) {
            callback.onCompleted(null);
        }
    }

    /**
     * Counts one finished peer request and reports the combined result once, after the last one.
     */
    private void finishPeerRequest(int[] pending, boolean[] failed, MeetError[] firstError, Callback<Void> callback) {
        // The counters are one-element arrays so that the anonymous per-participant callbacks can
        // update state they share. Example with 3 participants where the second fails: pending
        // goes 3→2, then 2→1 with failed set, then 1→0, and onFailed is called with the stored
        // first error. If all three succeed, onCompleted(null) is called. With a null callback the
        // count still goes down but nothing is reported.
        pending[0]--;
        // The result is reported only on the call that brings pending to zero. Earlier calls only
        // decrement, so the callback fires once however many participants there are.
        if(pending[0] == 0 && callback != null) {
            if(failed[0]) {
                callback.onFailed(firstError[0]);
            } else {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * 记录用户信息
     */
    private void logUserInfo() {
        // Runs after the session key arrives and posts the user's roster details to the server
        // log. It returns quietly if either the interactor or the roster is missing.
        if(null == liveSession){
            return;
        }

        // The cast assumes the interactor's own roster is a RosterParticipant.
        RosterParticipant roster = (RosterParticipant) liveSession.getMyRoster();

        if(null == roster){
            return;
        }

        // The value printed after "isGuest:" is what isPhoneEmpty() returns.
        postServerLog("User Info",
                "name:" + roster.getName()
                + " email:" + roster.getEmail()
                + " isHost:"+ roster.isHost()
                + " isPresenter:"+ roster.isPresenter()
                + " isGuest:" + roster.isPhoneEmpty());
    }

    /**
     * Fails the callback and logs the message when not called on the main thread
     *
     * @return true if the current thread is not the main thread
     */
    private boolean checkMainThread(String msg, Callback<Void> callback) {
        // Returns true, meaning the caller must stop, when called off the main thread. In that
        // case it fails the callback with code 5 and logs msg. On the main thread it returns false
        // and does nothing else.
        if(!MeetSessionManager.isMainThread()) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(5));
            }
            Log.e(MxSessionProvider, msg);
            return true;
        }
        return false;
    }

    /**
     * 上报服务器日志, 并根据日志级别打本地日志
     * @param errorCode 200: error, 300: warning, 400: info, 500: debug
     * @param msg
     */
    private void logByCode(int errorCode, String msg){
        // The message always goes to the server log. The switch only picks the local log level:
        // 200 error, 300 warning, 400 info, 500 debug. Any other code, for example 100, is posted
        // to the server but not logged locally.
        postServerLog(MxSessionProvider, msg);

        switch (errorCode){
            case 200:{
                Log.e(MxSessionProvider, msg);
                break;
            }
            case 300:{
                Log.w(MxSessionProvider, msg);
                break;
            }
            case 400:{
                Log.i(MxSessionProvider, msg);
                break;
            }
            case 500:{
                Log.d(MxSessionProvider, msg);
                break;
            }
        }

    }

    /**
     * Runs the reset methods in order: video, chat, voip, screen share, file presenting, QuaraRa.
     * These call release, cleanup or releaseInstance on each provider, whereas releaseComponents
     * calls quit, stop or close. cleanup4 uses this method.
     */
    private void clearComponents() {
        Log.w(MxSessionProvider, "clearComponentsBeforeFinish");
        postServerLog(MxSessionProvider, "clearComponentsBeforeFinish ");
        resetVideo();
        resetChat();
        resetVoip();
        resetScreenShare();
        resetFilePresenting();
        resetQuaraRa();
    }

    /**
     * Used by quitSession before it leaves the meeting. Each provider's quit, stop or close gets a
     * null callback, so their results are not observed, and each field is set to null.
     */
    private void releaseComponents() {
        postServerLog(MxSessionProvider, "quitComponents");
        if(chatProvider != null) {
            chatProvider.quitChat(null);
            chatProvider = null;
        }
        if(audioProvider != null) {
            audioProvider.quit(null);
            audioProvider = null;
        }
        if(videoProvider != null) {
            videoProvider.quit(null);
            videoProvider = null;
        }
        if(screenShareProvider != null) {
            screenShareProvider.stop(null);
            screenShareProvider = null;
        }
        if(filePresentingProvider != null) {
            filePresentingProvider.close(null);
            filePresentingProvider = null;
        }
        if(quaraRaProvider != null) {
            quaraRaProvider.start(null);
            quaraRaProvider.releaseInstance();
            quaraRaProvider = null;
        }
        // The list is cleared only after every provider has been shut down, so later disconnect or
        // reconnect events reach none of them.
        providers.clear();
        chatProvider = null;
        audioProvider = null;
        videoProvider = null;
        filePresentingProvider = null;
    }

    /**
     * Converts the interactor's raw recording value into the public state. STOPPED maps to
     * Stopped, STARTED or RESUMED to Started, and PAUSED to Paused. Any value that matches none of
     * these keeps the default, Stopped. For example, a value that fromValue reads as RESUMED
     * yields Started.
     */
    private MeetingSdk.SessionState toRecordingStatus(int recording) {
        MeetingSdk.SessionState rec = MeetingSdk.SessionState.Stopped;
        if(SessionController.SessionState.fromValue(recording) == SessionController.SessionState.STOPPED) {
            rec = MeetingSdk.SessionState.Stopped;
        } else if(SessionController.SessionState.fromValue(recording) == SessionController.SessionState.RESUMED
                || SessionController.SessionState.fromValue(recording) == SessionController.SessionState.STARTED) {
            rec = MeetingSdk.SessionState.Started;
        } else if(SessionController.SessionState.fromValue(recording) == SessionController.SessionState.PAUSED) {
            rec = MeetingSdk.SessionState.Paused;
        }
        return rec;
    }

    /**
     * Releases QuaraRa first, even when there is no interactor, then asks the interactor to end
     * the meet. On success it clears isEnding and runs notifyEndCallback. On error, endListener
     * gets onSessionEndFailed with a GhostSession(true, now, sessionId) and the callback fails
     * with the interactor's code and message. With no interactor it reports success at once.
     */
    private void endSession(final Callback<Void> callback) {
        resetQuaraRa();
        if(liveSession != null) {
            postServerLog(MxSessionProvider, "endSession callback=" + callback);
            // Set before endMeet so that an onSessionEnded event arriving while the end is in
            // progress is not passed on a second time.
            sessionEndRequested = true;

            isEnding = true;
            Log.i(MxSessionProvider,"endSession: remove OnSaveMeetFilesListener");
            // The save-meet-files listener is detached before the end request is sent.
            liveSession.setSaveMeetFilesListener(null);
            Log.i(MxSessionProvider, "endSession: mIsEnding={}", isEnding);

            liveSession.endMeet(new app.callback.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(MxSessionProvider, "endMeet: completed");
                    isEnding = false;
                    notifyEndCallback(callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(MxSessionProvider, "onSessionLeaveFailed, code=" + errorCode + " message=" + errorMsg);
                    isEnding = false;
                    if (endListener != null) {
                        final GhostSession meetingSession = new GhostSession(true, System.currentTimeMillis(), liveSession.getSessionId());
                        endListener.onSessionEndFailed(meetingSession, errorCode, errorMsg);
                    }
                    if (null != callback) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    }
                }

            });
        } else {
            notifyEndCallback(callback);
            Log.w(MxSessionProvider, "endSession, session isn't in progress!");
        }
    }

    /**
     * Does nothing when no chat provider exists. Otherwise it removes the provider from the list
     * before cleanup, so no further session events reach it. It is called from the quit callback,
     * from a failed join and from clearComponents.
     */
    private void resetChat() {
        if(chatProvider != null) {
            providers.remove(chatProvider);
            chatProvider.cleanup();
            chatProvider = null;
        }
    }

    /**
     * Called before ending the session, when a QuaraRa join or start fails, from the error
     * wrapper, from onComponentStopped and from clearComponents. It does nothing when the field is
     * empty.
     */
    private void resetQuaraRa() {
        Log.d(MxSessionProvider, "resetQuaraRaProvider mQuaraRaProvider=" + quaraRaProvider);
        if(quaraRaProvider != null) {
            providers.remove(quaraRaProvider);
            quaraRaProvider.releaseInstance();
            quaraRaProvider = null;
        }
    }

    /**
     * Called from the file-presenting quit callback, from a failed join, from onComponentStarted
     * when someone else's share displaces the local one, and from clearComponents.
     */
    private void resetFilePresenting() {
        Log.i(MxSessionProvider, "resetFileShareProvider mFilePresentingProvider=" + filePresentingProvider);
        if(filePresentingProvider != null) {
            providers.remove(filePresentingProvider);
            filePresentingProvider.cleanup();
            filePresentingProvider = null;
        }
    }

    /**
     * Shared by the join and start screen-share paths. After it runs, either of those can create a
     * new provider.
     */
    private void resetScreenShare() {
        Log.i(MxSessionProvider, "resetScreenShareProvider mSShareProvider=" + screenShareProvider);
        if(screenShareProvider != null) {
            providers.remove(screenShareProvider);
            screenShareProvider.release();
            screenShareProvider = null;
        }
    }

    /**
     * Triggered by the video left listener, by a failed join and by clearComponents.
     */
    private void resetVideo() {
        Log.i(MxSessionProvider, "resetVideoProvider mVideoProvider=" + videoProvider);
        if(videoProvider != null) {
            providers.remove(videoProvider);
            videoProvider.release();
            videoProvider = null;
        }
    }

    /**
     * Unlike the other resets, this one also posts a server log. The voip left listener follows it
     * with a roster update, so the local user's audio status is rebuilt without a provider.
     */
    private void resetVoip() {
        Log.w(MxSessionProvider, "resetVoipProvider mAudioProvider=" + audioProvider);
        postServerLog(MxSessionProvider, "resetVoipProvider mAudioProvider=" + audioProvider);
        if(audioProvider != null) {
            providers.remove(audioProvider);
            audioProvider.release();
            audioProvider = null;
        }
    }


    /**
     * Sends a SET_RECORDING_STATE request carrying the binder id, a fresh UUID request id and the
     * state's integer value. It needs a live interactor and sdk, and the public callers check
     * sessionValid first. A failed response is reported as code 1795 with the server's message;
     * the server's own code is only logged. A response that is neither success nor error calls
     * nothing.
     */
    private void setRecordingState(final SessionController.SessionState newState, final Callback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("SET_RECORDING_STATE");
        apiRequest.setBinderId(liveSession.getBinderId());
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.addParam("state", newState.getValue());
        sdk.createBinder(apiRequest, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String traceId) {
                if(response.isSuccess()) {
                    // The caller is completed before QuaraRa is synced. The QuaraRa provider then
                    // starts recording for STARTED or RESUMED and stops it for PAUSED or STOPPED,
                    // but only while the interactor still reports recording as active.
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                    if (null != quaraRaProvider && isRecordingActive()) {
                        switch (newState) {
                            case STARTED:
                            case RESUMED:
                                quaraRaProvider.startRecording(null);
                                break;
                            case PAUSED:
                            case STOPPED:
                                quaraRaProvider.stopRecording(null);
                                break;
                            default:
                                break;
                        }
                    }
                } else if(response.hasError()) {
                    postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                    Log.e(MxSessionProvider, "Failed to set recording status and error code is " +
                            response.getErrorCode() + ", error message is " + response.getErrorMessage());
                    if (null != callback) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(1795, response.getErrorMessage()));
                    } else {
                        Log.e(MxSessionProvider, "setRecordingState failed. response=" + response);
                    }
                }
            }
        });
    }

    /**
     * 构造器
     * @param context
     * @param sdk biz sdk
     * @param sessionId session ID
     */
    public MeetSessionCore(Context context, BinderSdk sdk, String sessionId){
        // Stores the context and wires the interactor through initSdk. The session stays invalid
        // until the owner calls setSessionValid(true).
        Log.i(MxSessionProvider, "MxSessionCoreImpl context=" + context);
        this.context = context;
        initSdk(sdk);
    }

    /**
     * Builds a new interactor, registers this object as its listeners and meet listener, and
     * resets meetInfoUpdated. It then sends MXTracer's server logs through the interactor.
     * cleanup4 removes that global listener before setting liveSession to null.
     */
    private void initSdk(BinderSdk sdk) {
        Log.w(MxSessionProvider, "init sdk=" + sdk);
        this.sdk = sdk;
        liveSession = new LiveSessionInteractorImpl();
        liveSession.init(sdk, this, this);
        liveSession.setMeetListener(this);
        meetInfoUpdated = false;
        MXTracer.setServerLogListener(new OnServerLogListener() {
            @Override
            public void onOutputServerLog(String tag, int level, String message) {
                liveSession.logToServer(tag, message);
            }
        });
    }


    /**
     * Join file presenting of the current session
     * @throws Exception if the callback or the listener is null
     */
    public void joinFilePresenting(DocumentViewer.DocumentViewerListener listener, final Callback<DocumentViewer> callback) throws Exception {
        // Follows the order shared by the join methods. It logs, checks the main thread, and
        // throws on null arguments. It fails with 259 for an invalid session and with 769 when a
        // provider already exists. Otherwise it creates and registers the provider, wires its quit
        // callback, initialises it and joins. On success the provider itself is handed back as the
        // DocumentViewer.
        postServerLog("MxSessionCoreImpl","joinFilePresenting mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        Log.i(MxSessionProvider, "joinFilePresenting listener=" + listener);
        if(callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.e(MxSessionProvider, "Join file presenting failed because of invalid session");
            return;
        }
        if(filePresentingProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(769));
            return;
        }
        // The field is filled before the asynchronous join finishes, so a second call made during
        // the join gets 769 instead of creating a duplicate.
        filePresentingProvider = new FilePresentingProviderImpl(context, sdk, liveSession);
        providers.add(filePresentingProvider);

        // Clears the field when presenting ends later, so a new join can succeed.
        filePresentingProvider.setQuitCallback(new MeetChatView.QuitCallback() {
            @Override
            public void onComplete() {
                Log.w(MxSessionProvider, "onFilePresentingStopped");
                resetFilePresenting();
            }
        });
        filePresentingProvider.initSharing();
        filePresentingProvider.joinShare(listener, new com.belrazo.meetsdk.ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(filePresentingProvider);
                Log.i(MxSessionProvider, "JoinFilePresenting successfully");
                postServerLog(MxSessionProvider, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(com.belrazo.meetsdk.ErrorInfo info) {
                // The cast assumes the ErrorInfo delivered here is a MeetError.
                MeetError error = (MeetError) info;
                // The provider is reset before the caller hears of the failure, so a retry from
                // inside onFailed finds the field empty.
                resetFilePresenting();
                callback.onFailed(error);
                postServerLog(MxSessionProvider,
                        "Failed to join File presenting and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(MxSessionProvider, "Failed to join File presenting and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Join screen sharing of the current session
     * @throws Exception if the callback or the listener is null
     */
    public void joinScreenShare(ShareView.ShareViewListener listener, final Callback<ShareView> callback) throws Exception {
        // Uses the same flow as joinFilePresenting, with 514 as the busy code. It shares the
        // screenShareProvider field with startScreenShare, so only one joined or started share can
        // exist at a time.
        postServerLog("MxSessionCoreImpl","joinScreenShare mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        if(callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.e(MxSessionProvider, "Join screen share failed because of invalid session");
            return;
        }
        if(screenShareProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(514));
            return;
        }
        postServerLog(MxSessionProvider, "joinScreenShare create Provider");
        screenShareProvider = new ScreenShareProvider(context, sdk, liveSession);
        providers.add(screenShareProvider);

        // Resets the field when sharing stops for any reason after the join.
        screenShareProvider.setListener(new ScreenShareEvents.ScreenShareListener() {
            @Override
            public void onScreenShareStopped() {
                Log.w(MxSessionProvider, "onScreenShareStopped");
                postServerLog(MxSessionProvider,"onScreenShareStopped");
                resetScreenShare();
            }
        });
        screenShareProvider.initialize();
        screenShareProvider.join(listener, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                // On success the provider is returned as the ShareView.
                callback.onCompleted(screenShareProvider);
                postServerLog(MxSessionProvider,"Join screen share successfully");
                Log.i(MxSessionProvider, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetScreenShare();
                callback.onFailed(error);
                postServerLog(MxSessionProvider,
                        "Failed to join screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(MxSessionProvider, "Failed to join screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * join or create a session
     */
    public void joinSession2(SessionController.SessionConfig config, final Callback<String> callback, MeetingSdk.MeetingSdkListener sessionListener) {
        // A blank sessionId starts a new meet from the config. Otherwise the meet with that id is
        // joined using the username, email and extraKey. Completing the request does not complete
        // the caller; the callback is kept and completed with the key by onSessionKeyReceived.
        // config must be non-null. This method does not set sessionValid.
        logByCode(500, "joinSession config=" + config + " callback=" + callback);

        // The listener is stored before the request is made, so events raised while starting or
        // joining reach it.
        this.sessionListener = sessionListener;

        if (TextUtil.isBlank(config.sessionId)) {
            Log.i(MxSessionProvider, "joinSession(), start Meet");
            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            liveSession.startMeet(config, new app.callback.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // Completion is deferred to the session-key event; the key passed here is only
                    // logged.
                    sessionCallback = callback;

                    logByCode(500, "Session is started sessionKey=" + sessionKey);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (null != callback) {
                        // Start failures go to the caller with the interactor's code and message,
                        // or are only logged when there is no callback.
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    } else {
                        Log.e(MxSessionProvider, "Session failed to start code" + errorCode + " message=" + errorMsg);
                    }
                }
            });
        } else {
            Log.i(MxSessionProvider, "joinSession(), an existed session, sessionId="
                    + config.sessionId);
            postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            liveSession.joinMeet(config.sessionId, config.username, config.email, config.extraKey, new app.callback.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    sessionCallback = callback;

                    logByCode(500, "Session is joined sessionKey="+ sessionKey);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (null != callback) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    } else {
                        Log.w(MxSessionProvider, "joinMeet failed code=" + errorCode + " message=" + errorMsg);
                    }
                }
            });

        }
    }

    /**
     * Join video of the current session
     * @throws Exception if the callback or the listener is null
     */
    public void joinVideo(MeetingRoom.MeetingRoomListener listener, final Callback<MeetingRoom> callback) throws Exception {
        // Uses the same guard order as the other joins, with busy code 1282. onceJoinedVideo is
        // set before the provider exists, so it stays true even if this join fails.
        postServerLog("MxSessionCoreImpl","joinVideo mSessionValid=" + sessionValid);
        // check on main thread
        MeetSessionManager.checkMainThread();

        if(callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.e(MxSessionProvider, "Join video failed because of invalid session");
            return;
        }
        if(videoProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(1282));
            return;
        }

        setOnceJoinedVideo(true);

        logByCode(500, "joinVideo start");

        videoProvider = new VideoProvider(context);
        providers.add(videoProvider);

        videoProvider.initialize(sdk, liveSession);
        // Clears the video field when the room is left, which lets a later joinVideo go ahead.
        videoProvider.setListener(new VideoListeners.LeftListener() {
            @Override
            public void onVideoLeft(@NonNull MeetingRoom meetingRoom) {
                postServerLog(MxSessionProvider,"onVideoLeft");
                resetVideo();
            }
        });
        videoProvider.join(listener, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                // On success the provider itself is returned as the MeetingRoom.
                callback.onCompleted(videoProvider);
                logByCode(500, "joinVideo successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetVideo();
                callback.onFailed(error);
                logByCode(200, "Failed to joinVideo and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Registers a sync listener on the interactor. After cleanup4 it does nothing and the callback
     * is never called.
     */
    public void addLiveSessionCallback(app.callback.Callback<Void> callback) {
        if(liveSession != null) {
            liveSession.addSyncListener(callback);
        }
    }

    /**
     * Mute all participants of the current session
     * @param callback
     */
    public void muteAllPeers(final Callback<Void> callback) {
        // The route depends on whether audio is joined. With an audio provider, muteAll runs on
        // it. Otherwise a MUTE_ALL_V2 request with the binder id and a UUID is sent through the
        // sdk. A null callback is allowed on both routes; outcomes are then only logged.
        if(checkMainThread("mute all peers failed because of not in main thread", callback)){
            return;
        }
        Log.i(MxSessionProvider, "muteOthers()");
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Mute all failed because of invalid session");
            return;
        }
        if(audioProvider != null) {
            postServerLog(MxSessionProvider, "muteAllPeers going through Audio Server ");
            audioProvider.muteAll(new Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean b) {
                    Log.i(MxSessionProvider, "muteAllPeers successfully!");
                    if(callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(MxSessionProvider, "muteAllPeers, fail to muteAllPeers...");
                    postServerLog(MxSessionProvider, "muteAllPeers going through Audio Server error=" + meetError);
                    if(callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            });
        } else {
            postServerLog(MxSessionProvider, "muteAllPeers going through BIZ Server ");
            // The BIZ route needs a live interactor and sdk for the binder id and the request.
            ApiRequest apiRequest = new ApiRequest("MUTE_ALL_V2");
            apiRequest.setBinderId(liveSession.getBinderId());
            apiRequest.setRequestId(UUID.randomUUID().toString());
            sdk.createBinder(apiRequest, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String traceId) {
                    if(response.isSuccess()) {
                        if(callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(MxSessionProvider, "muteAllPeers successfully");
                        }
                        postServerLog(MxSessionProvider, "muteAllPeers successfully going through BIZ Server ");
                    } else if(response.hasError()) {
                        Log.e(MxSessionProvider, "onResponse, fail to muteAllPeers...");
                        postServerLog(MxSessionProvider, "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
                        if(callback != null) {
                            MeetError error = MeetErrorImpl.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage());
                            callback.onFailed(error);
                        } else {
                            Log.e(MxSessionProvider,
                                    "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Mute specific participants
     *
     * @param participants
     * @param callback
     */
    public void mutePeers(List<MeetingParticipant> participants, final Callback<Void> callback) {
        // Checks run in this order: main thread (code 5), valid session (259), then a non-null,
        // non-empty list (code 2). With audio joined, each participant is muted separately by
        // participant id and the results are merged through finishPeerRequest. Otherwise one
        // MUTE_V2 request carries all the roster ids.
        if(checkMainThread("Mute peers failed because of not in main thread", callback)){
            return;
        }
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Mute peers failed because of invalid session");
            return;
        }
        if(participants == null || participants.size() == 0) {
            Log.e(MxSessionProvider, "Mute peers failed because of participant list is empty");
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(2));
            }
            return;
        }

        // mute through the audio server when voip is joined
        if(audioProvider != null) {
            Log.d(MxSessionProvider, "mutePeers going through Audio Server");
            // Seeded with the participant count, for example 2, so finishPeerRequest reports once
            // after both replies have arrived.
            final int[] pending = {participants.size()};
            final boolean[] failed = {false};
            final MeetError[] firstError = {null};
            for(MeetingParticipant p : participants) {
                postServerLog(MxSessionProvider, "mutePeers going through Audio Server p=" + p);
                audioProvider.mutePeer(p.getParticipantId(), new Callback<Boolean>() {

                    @Override
                    public void onCompleted(Boolean b) {
                        finishPeerRequest(pending, failed, firstError, callback);
                    }

                    @Override
                    public void onFailed(MeetError meetError) {
                        // Only the first failure is kept. Later failures still count down but do
                        // not replace the reported error.
                        if(!failed[0]) {
                            failed[0] = true;
                            firstError[0] = meetError;
                        }
                        finishPeerRequest(pending, failed, firstError, callback);
                    }
                });
            }
            // Returns early so the BIZ request below is not also sent when the audio route is
            // used.
            return;
        }

        Log.i(MxSessionProvider, "mutePeers: send mute request to biz.");
        ApiRequest apiRequest = new ApiRequest("MUTE_V2");
        apiRequest.setBinderId(liveSession.getBinderId());
        apiRequest.setRequestId(UUID.randomUUID().toString());
        List<String> rosterIds = new ArrayList<>();
        for(MeetingParticipant participant: participants) {
            // Each participant must be a RosterParticipant. The request uses getId(), while the
            // audio route above uses getParticipantId().
            RosterParticipant rosterParticipant = (RosterParticipant)participant;
            rosterIds.add(rosterParticipant.getId());
        }
        apiRequest.addParam("roster_ids", rosterIds);
        sdk.createBinder(apiRequest, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String traceId) {
                if(response.isSuccess()) {
                    if(callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(MxSessionProvider, "Mute peers successfully");
                    }
                } else if(response.hasError()) {
                    if(callback != null) {
                        MeetError error = MeetErrorImpl.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage());
                        callback.onFailed(error);
                    } else {
                        Log.e(MxSessionProvider,
                                "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Logs before the thread check, then passes PAUSED to setRecordingState. Unlike
     * startRecording, it does not look at the current recording state first.
     */
    public void pauseRecording(final Callback<Void> callback) {
        postServerLog("MxSessionCoreImpl","pauseRecording mSessionValid=" + sessionValid);
        if(checkMainThread("pauseRecording failed because of not in main thread", callback)){
            return;
        }
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Pause recording failed because of invalid session");
            return;
        }
        Log.w(MxSessionProvider, "pauseRecording callback=" + callback);
        setRecordingState(SessionController.SessionState.PAUSED, callback);
    }

    /**
     * post server logs to biz server
     * @param TAG
     * @param msg
     */
    public void postServerLog(String TAG, String msg) {
        // Forwards to the interactor's server log. After cleanup4 nothing is sent and only a local
        // error is written.
        if(liveSession != null){
            liveSession.logToServer(TAG, msg);
        }else {
            Log.e(MxSessionProvider, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    /**
     * Full teardown in this order: state flags, tracer listener, interactor, components, then
     * listeners and sdk. The context and the presenter and state listeners are kept. Later calls
     * that use liveSession or sdk need a new instance.
     */
    public void cleanup4() {
        logByCode(500, "cleanup");
        isEnding = false;
        sessionValid = false;
        setOnceJoinedAudio(false);
        setOnceJoinedVideo(false);
        // Detached before liveSession is set to null, because the tracer listener calls
        // liveSession.logToServer whenever it fires.
        MXTracer.setServerLogListener(null);
        if(liveSession != null) {
            liveSession.cleanup();
            liveSession = null;
        }
        // Runs after liveSession is already null, so the postServerLog calls inside
        // clearComponents and resetVoip only write the local "fail to post" error.
        clearComponents();
        providers.clear();
        sessionListener = null;
        endListener = null;
        sdk = null;
    }

    /**
     * Quit current session
     * @param callback
     */
    public void quitSession(final Callback<Void> callback) {
        // Leaves the meet instead of ending it, after releasing the local providers. A leave error
        // is not passed to the callback, which always completes successfully. For error 3000 with
        // an interactor, endListener gets onSessionEndFailed with GhostSession(false, now,
        // sessionId). Any other code is reported to endListener as a normal end.
        if(checkMainThread("quitSession failed because of not in main thread", callback)){
            return;
        }
        postServerLog("MxSessionCoreImpl","quitSession mSessionValid=" + sessionValid);
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Quit session failed because of invalid session");
            return;
        }
        Log.w(MxSessionProvider, "quitSession callback=" + callback);
        if(liveSession != null) {
            // Set before teardown so that isEnding() reports true while the providers are released
            // and the leave is pending.
            isEnding = true;
        }
        // Providers are shut down before the leave request, so they stop before the interactor
        // leaves the meet.
        releaseComponents();
        if(liveSession != null) {
            postServerLog(MxSessionProvider, "quitSession callback=" + callback);
            sessionEndRequested = true;
            Log.i(MxSessionProvider, "quitSession: remove OnSaveMeetFilesListener");
            liveSession.setSaveMeetFilesListener(null);
            Log.i(MxSessionProvider, "quitSession: mIsEnding={}", isEnding);
            liveSession.leaveMeet(new app.callback.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(MxSessionProvider, "leaveMeet: completed");
                    isEnding = false;
                    notifyEndCallback(callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(MxSessionProvider, "onSessionLeaveFailed, code=" + errorCode + " message=" + errorMsg);
                    isEnding = false;
                    if (endListener != null) {
                        // liveSession is checked again because cleanup4 may have set it to null
                        // before this error arrives. Example: errorCode 3000 gives the failed-end
                        // report, while 404 counts as ended.
                        if (liveSession != null && errorCode == 3000) {
                            final GhostSession meetingSession = new GhostSession(false, System.currentTimeMillis(), liveSession.getSessionId());
                            endListener.onSessionEndFailed(meetingSession, errorCode, errorMsg);
                        } else {
                            endListener.onSessionEnded();
                        }
                    }
                    if(null != callback) {
                        // The caller is completed, not failed, even on this error path.
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            notifyEndCallback(callback);
            Log.w(MxSessionProvider,"quitSession, session isn't in progress, don't leave session!");
        }
    }

    /**
     * Has no thread or session check and needs a live interactor. Errors reach the caller as a
     * MeetError, or are only logged when there is no callback.
     */
    public void reclaimHost(final Callback<Void> callback) {
        postServerLog(MxSessionProvider,  "reclaimHost ");
        liveSession.reclaimHost(new app.callback.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                if (null != callback) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if(null != callback) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                } else {
                    Log.e(MxSessionProvider, "reclaimHost onError code=" + errorCode + " message=" + errorMsg);
                }
            }


        });
    }

    /**
     * Passes the participant to the interactor's expelUser. Without an interactor nothing happens
     * and the callback is never called.
     */
    public void assignParticipant(RosterParticipant participant, app.callback.Callback<Void> callback) {
        if(liveSession != null) {
            liveSession.expelUser(participant, callback);
        }
    }

    /**
     * Passes the listener to the interactor's queryRecordingUrl. Without an interactor it does
     * nothing.
     */
    public void sendMessage(EventListener2 listener) {
        if(liveSession != null) {
            liveSession.queryRecordingUrl(listener);
        }
    }

    /**
     * Force end the current session
     * @param callback
     */
    public void forceEndSession(@NonNull final Callback<Void> callback) {
        // After the thread and session checks, it hands over to endSession. The callback is
        // annotated @NonNull but is still null-checked here.
        if(checkMainThread("forceEndSession failed because of not in main thread", callback)){
            return;
        }
        postServerLog("MxSessionCoreImpl","forceEndSession mSessionValid=" + sessionValid);
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider,"Force end session failed because of invalid session");
            return;
        }
        Log.i(MxSessionProvider, "forceEndSession start");

        endSession(callback);
    }

    /**
     * Returns null, not an empty list, when there is no interactor.
     */
    public List<BinderFile> getBinderList() {
        List<BinderFile> binders = null;
        if(liveSession!= null) {
            binders = liveSession.getFiles();
        }
        return binders;
    }

    /**
     * Tells the presenter listener to resume, then refreshes the file-presenting view if this
     * session is presenting.
     */
    @Override
    public void onPresenterChanged() {
        postServerLog(MxSessionProvider, "onPresenterChanged ");
        if(presenterListener != null) {
            presenterListener.onResume();
        }
        if(filePresentingProvider != null) {
            filePresentingProvider.refreshSharingFragment();
        }
    }

    /**
     * Returns the interactor's page list, the same list hasOtherParticipants inspects, or null
     * without an interactor.
     */
    public List<EntityBase> getRosters() {
        List<EntityBase> rosters = null;
        if(liveSession != null) {
            rosters = liveSession.getPages();
        }
        return rosters;
    }

    public Binder2 getHostBinder() {
        Binder2 hostBinder = null;
        if(liveSession != null) {
            hostBinder = liveSession.getBinder();
        }
        return hostBinder;
    }

    /**
     * Uses the same guards as pauseRecording and sends RESUMED; it does not check the current
     * state.
     */
    public void resumeRecording(final Callback<Void> callback) {
        postServerLog("MxSessionCoreImpl","resumeRecording mSessionValid=" + sessionValid);
        if(checkMainThread("resumeRecording failed because of not in main thread", callback)){
            return;
        }
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Resume recording failed because of invalid session");
            return;
        }
        Log.w(MxSessionProvider, "resumeRecording callback=" + callback);
        setRecordingState(SessionController.SessionState.RESUMED, callback);
    }

    /**
     * Works only while audio is joined. The result is only logged and no caller is told.
     */
    public void sendDtmfCode(char dtmfCode) {
        Log.i(MxSessionProvider, "sendDtmfCode: code={}", dtmfCode);
        if(audioProvider != null) {
            audioProvider.sendDtmf(dtmfCode, new Callback<Boolean>() {

                @Override
                public void onCompleted(Boolean p) {
                    Log.i(MxSessionProvider, "sendDTMF: completed");
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(MxSessionProvider, "sendDTMF: error={}", meetError);
                }
            });
        } else {
            Log.w(MxSessionProvider, "sendDtmfCode: audio provider is invalid");
        }
    }

    /**
     * Returns null when the session is invalid or the interactor is gone.
     */
    public MeetingParticipant getHostRoster() {
        MeetingParticipant p = null;
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get host roster failed because of invalid session");
        } else {
            if(liveSession != null) {
                p = liveSession.getHostRoster();
            }
        }
        return p;
    }

    /**
     * Has no session or null check. Both outcome callbacks are empty, so the caller never learns
     * whether the host changed.
     */
    public void setHostTo(MeetingParticipant newHost) {
        postServerLog(MxSessionProvider, "setHostTo participant=" + newHost);
        liveSession.setHostTo(newHost, new app.callback.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Returns null when no screen-share provider exists.
     */
    public Bitmap getScreenShareSnapshot() {
        Bitmap bm = null;
        if(screenShareProvider != null) {
            bm = screenShareProvider.getSnapshot();
        }
        return bm;
    }

    /**
     * Returns the internal SessionController state, STOPPED when the session is invalid.
     * getRecordingStatus returns the public mapped form of the same value.
     */
    public SessionController.SessionState getRecordingState() {
        SessionController.SessionState state = SessionController.SessionState.STOPPED;
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get recording status failed because of invalid session");
        } else {
            if(liveSession != null) {
                state = SessionController.SessionState.fromValue(liveSession.getRecordingStatus());
            }
        }
        return state;
    }

    /**
     * Passed to both listeners only when the end was not requested locally. After endSession or
     * quitSession, their own callbacks report the end, so listeners hear about it once.
     */
    @Override
    public void onSessionEnded() {
        Log.w(MxSessionProvider, "onSessionEnded");

        postServerLog(MxSessionProvider,"onSessionEnded ");
        if(!sessionEndRequested) {
            if(sessionListener != null) {
                sessionListener.onSessionEnded(this);
            }
            if(endListener != null) {
                endListener.onSessionEnded();
            }
        }
    }

    /**
     * Unlike getSelfRoster, this checks sessionValid and returns null when the session is invalid.
     */
    public MeetingParticipant getMyself() {
        MeetingParticipant p = null;
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get myself failed because of invalid session");
        } else {
            if(liveSession != null) {
                p = liveSession.getMyRoster();
            }
        }
        return p;
    }

    /**
     * Passes the interactor's meeting-started flag to the listener as the connection state.
     * liveSession must be non-null.
     */
    @Override
    public void onSessionStarted() {
        if(sessionListener != null) {
            sessionListener.onConnectionChanged(liveSession.isMeetingStarted());
        }
    }

    /**
     * Returns null off the main thread or without an interactor, an empty list when the session is
     * invalid, and otherwise the interactor's list.
     */
    public List<MeetingParticipant> getParticipants2() {
        if(checkMainThread("forceEndSession failed because of not in main thread", null)){
            return null;
        }
        List<MeetingParticipant> participants = null;
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get participants failed because of invalid session");
            return new ArrayList<>();
        }
        if(liveSession != null) {
            participants = liveSession.getParticipants();
        }
        return participants;
    }

    /**
     * The inequality check only skips an assignment that would change nothing; the result is the
     * same as assigning directly.
     */
    public void setOnceJoinedAudio(boolean onceJoinedAudio) {
        Log.d(MxSessionProvider, "setOnceJoinedAudio: onceJoined={}", onceJoinedAudio);
        if (this.onceJoinedAudio != onceJoinedAudio) {
            this.onceJoinedAudio = onceJoinedAudio;
        }
    }


    /**
     * The event is logged locally and to the server before the state listener, if any, is
     * notified.
     */
    @Override
    public void onSessionExpired() {
        Log.w(MxSessionProvider, "onSessionExpired");
        postServerLog(MxSessionProvider, "onSessionExpired ");
        if(sessionStateListener != null) {
            sessionStateListener.onSessionStarted(this);
        }
    }

    /**
     * Unlike getMyself, this does not check sessionValid, so it also works before the session is
     * marked valid.
     */
    public RosterParticipant getSelfRoster() {
        RosterParticipant p = null;
        if(liveSession != null) {
            p = (RosterParticipant)liveSession.getMyRoster();
        }
        return p;
    }

    /**
     * Called with true by joinVideo and with false by cleanup4.
     */
    public void setOnceJoinedVideo(boolean onceJoinedVideo) {
        Log.d(MxSessionProvider, "setOnceJoinedVideo: onceJoined={}", onceJoinedVideo);
        if (this.onceJoinedVideo != onceJoinedVideo) {
            this.onceJoinedVideo = onceJoinedVideo;
        }
    }

    /**
     * Pauses the presenter listener. onPresenterChanged is the counterpart that resumes it.
     */
    @Override
    public void onPresenterStatusChanged() {
        postServerLog(MxSessionProvider,  "onPresenterChanged ");
        if(presenterListener != null) {
            presenterListener.onPause();
        }
    }

    /**
     * Returns Stopped when the session is invalid or there is no interactor. Otherwise it maps the
     * raw value through toRecordingStatus.
     */
    public MeetingSdk.SessionState getRecordingStatus() {
        MeetingSdk.SessionState recording = MeetingSdk.SessionState.Stopped;
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get recording status failed because of invalid session");
        } else {
            if(liveSession != null) {
                recording = toRecordingStatus(liveSession.getRecordingStatus());
            }
        }
        return recording;
    }

    /**
     * Like setHostTo, it has empty outcome callbacks and no null check on the interactor.
     */
    public void setPresenterTo(MeetingParticipant newPresenter) {
        postServerLog(MxSessionProvider,"setPresenterTo participant=" + newPresenter);
        liveSession.setPresenterTo(newPresenter, new app.callback.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Notifies the app listener, then each registered provider, then endListener as a session end.
     * The provider fields and the list stay as they are.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        postServerLog(MxSessionProvider, "onSessionReconnectingTimeout ");
        if(sessionListener != null) {
            sessionListener.onSessionReconnectTimeout(this);
        }
        for(SessionCallbacks cb : providers) {
            cb.onSessionStopped();
        }
        if(endListener != null) {
            endListener.onSessionEnded();
        }
    }

    /**
     * Get screen sharing provider
     * @return provider
     */
    public ScreenShareProvider getScreenShareProvider() {
        // Returns the same instance handed out by joinScreenShare or startScreenShare, or null.
        Log.i(MxSessionProvider, "getScreenShareProvider mSShareProvider=" + screenShareProvider);
        return screenShareProvider;
    }


    @Override
    public void onSessionUpdated() {
        // Only the first update after initSdk reaches the state listener, after which
        // meetInfoUpdated blocks the rest. Updates that arrive while no listener is set do not use
        // up that single delivery.
        postServerLog(MxSessionProvider, "onSessionUpdated mIsMeetInfoUpdated=" + meetInfoUpdated);
        Log.w(MxSessionProvider, "onSessionUpdated");
        if(sessionStateListener != null && !meetInfoUpdated) {
            sessionStateListener.onSessionStopped(this);
            meetInfoUpdated = true;
        }
    }

    /**
     * Returns "" when the session is invalid. When the session is valid, the value starts as null,
     * so it returns null without an interactor and the interactor's id otherwise.
     */
    public String getSessionId() {
        String sessionId = "";
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get Session Id failed because of invalid session");
        } else {
            sessionId = null;
            if(liveSession != null) {
                sessionId = liveSession.getSessionId();
            }
        }
        return sessionId;
    }

    @Override
    public void onSessionReconnected() {
        // The app listener is told first, then each registered provider.
        postServerLog(MxSessionProvider, "onSessionReconnected ");
        if (sessionListener != null) {
            sessionListener.onSessionReconnected(this);
        }
        for (SessionCallbacks cb : providers) {
            cb.onSessionFailed();
        }
    }

    /**
     * Unlike getSessionId, this ignores sessionValid, so the id can be read before the session is
     * marked valid. It returns "" without an interactor.
     */
    public String getSessionKey() {
        String sessionKey = "";
        if(liveSession != null) {
            sessionKey = liveSession.getSessionId();
        }
        return sessionKey;
    }

    /**
     * Start co-browse of the current session
     * @throws Exception
     */
    public void startQuaraRa(@NonNull MeetingSession.MeetingConfig config, @NonNull final MeetingSession.MeetingErrorCallback whiteboardErrorCallback, @NonNull final Callback<MeetingSession> callback) throws Exception {
        // Checks the session and the busy state, then creates and registers the provider before
        // asking it to start. The provider is returned as the MeetingSession on success, and it is
        // reset before the caller hears of a failure.
        postServerLog("MxSessionProvider","startQuaraRa mSessionValid=" + sessionValid);
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.w(MxSessionProvider, "Start co-browse failed because of invalid session");
            return;
        }
        // startQuaraRa and joinQuaraRa share this slot and both fail with 2050 while it is held.
        // Neither one checks the thread or null arguments.
        if(quaraRaProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(2050));
            return;
        }
        postServerLog(MxSessionProvider, "startQuaraRa create Provider");
        quaraRaProvider = new QuaraRaManager(context, sdk, liveSession);
        providers.add(quaraRaProvider);
        // Wraps the caller's error callback so that an error after startup also frees the QuaraRa
        // field before the caller is told.
        MeetingSession.MeetingErrorCallback myCallback = new MeetingSession.MeetingErrorCallback() {
            @Override
            public void onError(@Nullable MeetError meetError) {
                resetQuaraRa();
                whiteboardErrorCallback.onError(meetError);
            }
        };
        quaraRaProvider.startQuaraRa(config, myCallback, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                callback.onCompleted(quaraRaProvider);
                postServerLog(MxSessionProvider,"Start co-browse successfully");
                Log.d(MxSessionProvider, "startQuaraRa successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetQuaraRa();
                callback.onFailed(error);
                String errorInfo = "Failed to start co-browse and error code is " + error.getCode() + ", error message is " + error.getMessage();
                postServerLog(MxSessionProvider,errorInfo);
                Log.e(MxSessionProvider, errorInfo);
            }
        });
    }

    @Override
    public void onComponentStopped(MeetingSdk.MeetingMode type) {
        if(type == MeetingMode.QuaraRa) {
            resetQuaraRa();
        }
        sessionListener.onSharingStopped(this, type);
    }

    /**
     * Returns the interactor's current sharing page, or null without an interactor.
     */
    public PageEntity getCurrentBinder() {
        PageEntity p = null;
        if(liveSession != null) {
            p = liveSession.getSharingPage();
        }
        return p;
    }

    /**
     * Start recording of the current session
     * @param callback
     */
    public void startRecording(final Callback<String> callback) {
        // Does its own thread check because checkMainThread takes only a Callback<Void> and this
        // callback is Callback<String>. It uses the same code 5. After the start request succeeds,
        // it fetches the recording URL and gives that URL to the caller.
        postServerLog("MxSessionCoreImpl","startRecording mSessionValid=" + sessionValid);
        if(!MeetSessionManager.isMainThread()) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(5));
            }
            Log.e(MxSessionProvider, "startRecording failed not in main thread");
            return;
        }
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Start recording failed because of invalid session");
            return;
        }
        Log.w(MxSessionProvider, "startRecording callback=" + callback);
        // Recording must be STOPPED to start. Example: a paused or running recording fails with
        // 1793 and no request is sent.
        if(SessionController.SessionState.fromValue(liveSession.getRecordingStatus()) != SessionController.SessionState.STOPPED) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(1793));
            }
            return;
        }
        setRecordingState(SessionController.SessionState.STARTED, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                Log.i(MxSessionProvider, "Start recording successfully!");
                // Runs only after the server accepted STARTED. If the URL fetch then fails, the
                // caller gets 1794 even though recording has already started.
                liveSession.fetchRecordingUrl(new app.callback.Callback<String>() {
                    @Override
                    public void onCompleted(String s) {
                        Log.i(MxSessionProvider, "Get recording url successfully and url is " + s);
                        if(callback != null) {
                            callback.onCompleted(s);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(MxSessionProvider, "Fail to get the recording url and error code is " + i + ", error message is " + s);
                        if(callback != null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(1794, s));
                        }
                    }
                });
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(MxSessionProvider, "Fail to start recording and error code is " + error.getCode() + ", error message is " + error.getMessage());
                if(callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    @Override
    public void onSessionTimeElapsed(long secs) {
        postServerLog(MxSessionProvider,  "onSessionTimeElapsed timeInSeconds=" + secs);
        if(sessionStateListener != null) {
            sessionStateListener.onSessionProgress(this, secs);
        }
    }

    public List<Choice> getTelephonyCallinNumbers() {
        // Reads a JSON string through sdk.getAccessToken with the binder id and "telephone_conf",
        // and expects an object whose "numbers" array holds entries with is_default, location and
        // number. Each entry becomes a Choice: enabled from is_default (false if missing), label
        // from location ("" if missing), code from number. Returns an empty list when the session
        // is invalid, when there is no interactor, or when the string is empty.
        postServerLog("MxSessionCoreImpl","getTelephonyCallinNumbers mSessionValid=" + sessionValid);

        ArrayList<Choice> phoneNumbers = new ArrayList<>();

        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get phone number info failed because of invalid session");
            return phoneNumbers;
        }

        if (liveSession == null) {
            Log.e(MxSessionProvider, "getNumbersInfo: the mLiveSession is invalid!");
            return phoneNumbers;
        }
        String jsonStringPhoneNumbers = sdk.getAccessToken(liveSession.getBinderId(), null, "telephone_conf");
        Log.i(MxSessionProvider, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        postServerLog("MxSessionCoreImpl","getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        if (jsonStringPhoneNumbers.length() > 0) {
            JSONObject jsonPhoneNumbers;
            try {
                jsonPhoneNumbers = new JSONObject(jsonStringPhoneNumbers);
                JSONArray numberArray = (JSONArray) jsonPhoneNumbers.opt("numbers");
                // A JSONException ends the loop but keeps the entries already added. Example: with
                // two entries where the second has no "number", getString throws and the list
                // holds one Choice.
                for (int i = 0; i < numberArray.length(); i++) {
                    Choice choicePhone = new Choice();
                    JSONObject numberObj = numberArray.optJSONObject(i);
                    choicePhone.setEnabled(numberObj.optBoolean("is_default"));
                    choicePhone.setLabel(numberObj.optString("location"));
                    choicePhone.setCode(numberObj.getString("number"));

                    phoneNumbers.add(choicePhone);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(MxSessionProvider, "getNumbersInfo: the mLiveSession is invalid!");
            }
        }
        return phoneNumbers;
    }

    /**
     * Start screen sharing of the current session
     * @throws Exception if the callback or the listener is null
     */
    public void startScreenShare(Object in, ShareView.ShareViewListener listener, final Callback<ShareView> callback) throws Exception {
        // Same flow as joinScreenShare, but the provider is started with the extra argument
        // instead of joined. Both share the screenShareProvider field and the 514 busy code.
        postServerLog("MxSessionCoreImpl","startScreenShare mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        if(callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while start component!");
        }
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.e(MxSessionProvider, "Start screen share failed because of invalid session");
            return;
        }
        if(screenShareProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(514));
            return;
        }
        postServerLog(MxSessionProvider, "startScreenShare create Provider");
        screenShareProvider = new ScreenShareProvider(context, sdk, liveSession);
        providers.add(screenShareProvider);

        screenShareProvider.setListener(new ScreenShareEvents.ScreenShareListener() {
            @Override
            public void onScreenShareStopped() {
                Log.w(MxSessionProvider, "onScreenShareStopped");
                postServerLog(MxSessionProvider,"onScreenShareStopped");
                resetScreenShare();
            }
        });
        screenShareProvider.initialize();
        // The first argument is passed to the provider's start unchanged.
        screenShareProvider.start(in, listener, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                callback.onCompleted(screenShareProvider);
                postServerLog(MxSessionProvider,"Start screen share successfully");
                Log.i(MxSessionProvider, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetScreenShare();
                callback.onFailed(error);
                postServerLog(MxSessionProvider,
                        "Failed to start screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(MxSessionProvider, "Failed to start screen share and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    @Override
    public void onRosterUpdated(MeetingParticipant participant) {
        // Refreshes the participant's audio status from the audio provider before the app sees the
        // update. The voip roster listeners also call this internally.
        logByCode(500, "onRosterUpdate participant=" + participant);
        Log.d(MxSessionProvider, "onRosterUpdate participant=" + participant);
        if(participant != null) {
            updateVoipStatus((RosterParticipant) participant);
        }

        if(sessionListener != null) {
            sessionListener.onParticipantUpdated(this, participant);
        }
    }

    /**
     * With audio joined, the status comes from the provider, looked up by participant id. Without
     * audio it is set to null, which clears any status left from an earlier voip connection.
     */
    private void updateVoipStatus(RosterParticipant mine) {
        Log.d(MxSessionProvider, "updateVoipStatusFromComponent according to mAudioProvider=" + audioProvider);
        if(audioProvider != null) {
            MeetingParticipant.VideoState newStatus = audioProvider.getVoipStatus(mine.getParticipantId());
            postServerLog(MxSessionProvider, "updateVoipStatusFromComponent newStatus=" + newStatus);
            mine.setAudioComponentStatus(newStatus);
        } else {
            mine.setAudioComponentStatus(null);
        }
    }

    /**
     * Returns the interactor's user binder, or null without an interactor.
     */
    public UserBinder getUserBinder() {
        UserBinder userBinder = null;
        if(liveSession!= null) {
            userBinder = liveSession.getUserBinder();
        }
        return userBinder;
    }

    /**
     * Uses the same guards as pause and resume and sends STOPPED, whatever the current state.
     */
    public void stopRecording(final Callback<Void> callback) {
        postServerLog("MxSessionCoreImpl","stopRecording mSessionValid=" + sessionValid);
        if(checkMainThread("stopRecording failed because of not in main thread", callback)){
            return;
        }
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "Stop recording failed because of invalid session");
            return;
        }
        Log.w(MxSessionProvider, "stopRecording callback=" + callback);
        setRecordingState(SessionController.SessionState.STOPPED, callback);
    }

    @Override
    public void onRosterLeft(MeetingParticipant participant) {
        postServerLog(MxSessionProvider,  "onRosterLeft participant=" + participant);
        if(sessionListener != null) {
            sessionListener.onParticipantLeft(this, participant);
        }
    }

    /**
     * Decides from the interactor's page list. 0 pages gives false. Exactly 1 gives true unless
     * that page is a tiff. 2 or more gives true. No interactor also gives false. Each page read
     * here must be a PageEntity.
     */
    public boolean hasOtherParticipants() {
        if (null == liveSession) {
            return false;
        }
        if(liveSession.getPages().size() == 1) {
            return !((PageEntity) liveSession.getPages().get(0)).isTiff();
        } else{
            return liveSession.getPages().size() > 0;
        }
    }

    /**
     * Asks the interactor to fetch session info. Without an interactor it does nothing and the
     * callback is never called.
     */
    public void fetchSessionInfo(app.callback.Callback<Void> callback) {
        if (liveSession != null) {
            liveSession.fetchSessionInfo(callback);
        }
    }

    @Override
    public void onRosterEnter(MeetingParticipant participant) {
        logByCode(500, "onRosterEnter participant=" + participant);
        Log.d(MxSessionProvider, "onRosterEnter participant=" + participant);
        if(participant != null) {
            updateVoipStatus((RosterParticipant) participant);
        }
        if(sessionListener != null) {
            sessionListener.onParticipantJoined(this, participant);
        }
    }

    /**
     * Mirrors mutePeers with the same guards and codes. With audio joined it unmutes each
     * participant through the provider and merges the results. Otherwise it sends a single
     * UNMUTE_V2 request with roster ids.
     */
    public void unmutePeers(List<MeetingParticipant> participants, final Callback<Void> callback) {
        if(checkMainThread("unmute peers failed because of not in main thread", callback)){
            return;
        }
        if(!sessionValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(259));
            }
            Log.e(MxSessionProvider, "unmute peers failed because of invalid session");
            return;
        }
        if(participants == null || participants.size() == 0) {
            Log.e(MxSessionProvider, "Unmute peers failed because of invalid participant list");
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(2));
            }
            return;
        }

        // unmute through the audio server when voip is joined
        if (audioProvider != null) {
            Log.i(MxSessionProvider, "unmutePeers: send unmute request to mms.");
            // Same countdown as mutePeers: the count starts at the list size and the first error
            // is kept for the merged report.
            final int[] pending = {participants.size()};
            final boolean[] failed = {false};
            final MeetError[] firstError = {null};
            for (MeetingParticipant p : participants) {
                postServerLog(MxSessionProvider, "unmutePeer going through Audio Server p=" + p);
                audioProvider.unmutePeer(p.getParticipantId(), new Callback<Boolean>() {

                    @Override
                    public void onCompleted(Boolean b) {
                        Log.i(MxSessionProvider, "unmutePeers onCompleted");
                        finishPeerRequest(pending, failed, firstError, callback);
                    }

                    @Override
                    public void onFailed(MeetError meetError) {
                        if(!failed[0]) {
                            failed[0] = true;
                            firstError[0] = meetError;
                        }
                        finishPeerRequest(pending, failed, firstError, callback);
                    }
                });
            }
            // Returns early so the BIZ request below is not also sent.
            return;
        }

        Log.i(MxSessionProvider, "unmutePeers: send unmute request to biz.");
        ApiRequest apiRequest = new ApiRequest("UNMUTE_V2");
        apiRequest.setBinderId(liveSession.getBinderId());
        apiRequest.setRequestId(UUID.randomUUID().toString());
        List<String> rosterIds = new ArrayList<>();

        for(MeetingParticipant participant: participants) {
            RosterParticipant rosterParticipant = (RosterParticipant)participant;
            rosterIds.add(rosterParticipant.getId());
        }
        apiRequest.addParam("roster_ids", rosterIds);
        sdk.createBinder(apiRequest, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String traceId) {
                if(response.isSuccess()) {
                    if(callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(MxSessionProvider, "unmutePeers successfully");
                    }
                } else if(response.hasError()) {
                    if(callback != null) {
                        MeetError error = MeetErrorImpl.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage());
                        callback.onFailed(error);
                    } else {
                        Log.e(MxSessionProvider,
                                "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                    }
                }

            }
        });
    }

    @Override
    public void onSessionDisconnected() {
        postServerLog(MxSessionProvider, "onSessionDisconnected ");
        if(sessionListener != null) {
            sessionListener.onSessionStartReconnecting(this);
        }
        for(SessionCallbacks cb : providers) {
            cb.onSessionStarted();
        }
    }

    /**
     * Every argument may be null and is passed to the interactor unchanged. Interactor errors
     * reach the callback as a MeetError. Without an interactor nothing happens and the callback is
     * never called.
     */
    public void updateSessionSettings(@Nullable List<String> participants,
                                      @Nullable List<String> roster_perms,
                                      @Nullable List<String> content_perms,
                                      @Nullable List<String> other_perms,
                                      @Nullable List<String> msg_perms,
                                      @Nullable Map<String, List<String>> email_perms,
                                      @Nullable String sessionId,
                                      @Nullable final Callback<Void> callback) {
        if(liveSession != null) {
            liveSession.updateSessionSettings(
                    participants, roster_perms,
                    content_perms, other_perms,
                    msg_perms, email_perms,
                    sessionId, new app.callback.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if(null != callback) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if(null != callback) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    }
                }
            });
        }
    }

    @Override
    public void onSessionRecordStateChanged(int state) {
        postServerLog(MxSessionProvider, "onSessionRecordStateChanged state=" + state);
        if(sessionListener != null) {
            sessionListener.onRecordingStatusChanged(this, toRecordingStatus(state));
        }
    }

    @Override
    public void onComponentStarted(MeetingMode componentMode) {
        MeetingParticipant me = liveSession.getMyRoster();
        String actionRosterId = liveSession.getMeetShareActionRoster();
        // TextUtils.equals treats two nulls as equal, so a missing action roster id matches a
        // missing participant id.
        boolean isMyself = TextUtils.equals(me.getParticipantId(), actionRosterId);
        Log.d(MxSessionProvider, "onComponentStarted actionRosterId = {} isMyself = {}", actionRosterId, isMyself);

        boolean doCallback = false;
        switch (componentMode) {
            case Audio:
                if(audioProvider == null) {
                    doCallback = true;
                }
                break;
            case ScreenShare:
                if(screenShareProvider == null) {
                    doCallback = true;
                }
                break;
            case Video:
                if(videoProvider == null) {
                    doCallback = true;
                }
                break;
            case QuaraRa:
                if(quaraRaProvider == null) {
                    doCallback = true;
                }
                break;
            case FilePresenting:
                if(filePresentingProvider == null) {
                    doCallback = true;
                }
                break;
            case Chat:
                if(chatProvider == null) {
                    doCallback = true;
                }
                break;
            default:
                break;
        }

        // When a file-presenting provider exists and the share action was not taken by this user,
        // the local presenting is stopped and reset. The event is then reported whatever the mode.
        if(filePresentingProvider != null && !isMyself) {
            doCallback = true;
            Log.d(MxSessionProvider, "onComponentStarted: not start by me, stop it.");
            filePresentingProvider.onFilePresentingStopped();
            resetFilePresenting();
        }

        if(sessionListener != null && doCallback) {
            sessionListener.onSharingStarted(this, componentMode);
        }
    }

    public boolean isComponentStarted(MeetingSdk.MeetingMode type) {
        // Reads the interactor's started flag for the given mode. It returns false for an invalid
        // session, a missing interactor, or a mode not listed in the switch.
        boolean isStarted = false;
        if(!sessionValid) {
            Log.e(MxSessionProvider, "Get component status because of invalid session");
            return false;
        } else {
            if(liveSession == null) {
                return false;
            }
            switch (type) {
                case Audio:
                    isStarted = liveSession.isAudioStarted();
                    break;
                case ScreenShare:
                    isStarted = liveSession.isScreenSharing();
                    break;
                case Video:
                    isStarted = liveSession.isVideoStarted();
                    break;
                case Chat:
                    isStarted = liveSession.isChatStarted();
                    break;
                case QuaraRa:
                    isStarted = liveSession.isQuaraRaSharing();
                    break;
                case FilePresenting:
                    isStarted = liveSession.isSharingPage();
                    break;
                default:
                    break;
			}
            Log.d(MxSessionProvider, "isComponentStarted type = {} isStarted = {}", type, isStarted);
            postServerLog("MxSessionCoreImpl","isComponentStarted type=" + type + "， isStarted=" + isStarted);
        }
        return isStarted;
    }

    public boolean isEnding() {
        // True between the start of endSession or quitSession and their interactor callback;
        // cleanup4 also clears it.
        Log.i(MxSessionProvider, "isEnding: {}", isEnding);
        return isEnding;
    }

    @Override
    public void onSessionKeyReceived(String s) {
        if(sessionCallback != null) {
            sessionCallback.onCompleted(s);
            sessionCallback = null;
        }
        logUserInfo();
    }

    public boolean isAudioJoined() {
        // False without an interactor; otherwise the interactor's own flag, which may differ from
        // whether audioProvider is set.
        if(liveSession == null) {
            return false;
        }
        return liveSession.isAudioJoined();
    }

    public boolean isSharingActive() {
        // False without an interactor, which makes isIdle true.
        if(liveSession == null) {
            return false;
        }
        return liveSession.isSharingActive();
    }

    public boolean isMeetingStarted() {
        if(liveSession != null) {
            return liveSession.isMeetingStarted();
        }
        return false;
    }

    public boolean isOnceJoinedAudio() {
        return onceJoinedAudio;
    }

    public boolean isOnceJoinedVideo() {
        return onceJoinedVideo;
    }

    /**
     * Reads the interactor's sharing flag, not whether quaraRaProvider is set.
     */
    public boolean isQuaraRaStarted() {
        if(liveSession == null) {
            return false;
        }
        return liveSession.isQuaraRaSharing();
    }

    public boolean isRecordingActive() {
        // Also used by setRecordingState to decide whether QuaraRa recording follows a change in
        // the recording state.
        if(liveSession == null) {
            return false;
        }
        return liveSession.isRecordingActive();
    }

    /**
     * Join audio with "Join by Computer" on the current session
     * @throws Exception if the callback or the listener is null
     */
    public void joinAudioWithVoip(boolean isMuted, NetworkQualityMonitor.NetworkQualityListener qualityListener, final Callback<NetworkQualityMonitor> callback) throws Exception {
        // Uses the same guard order as the other joins, with busy code 1026. It marks audio as
        // joined once, then creates, registers and initialises the provider and wires the left and
        // roster listeners. The join uses the requested mute state. On success the provider is
        // returned as the NetworkQualityMonitor.
        postServerLog("MxSessionCoreImpl","joinAudioWithVoip isMuted=" + isMuted);
        MeetSessionManager.checkMainThread();
        if(callback == null || qualityListener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.e(MxSessionProvider, "Join audio with voip failed because of invalid session");
            return;
        }

        if(audioProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(1026));
            return;
        }

        setOnceJoinedAudio(true);

        logByCode(500, "joinAudioWithVoip start");

        audioProvider = new AudioProvider(context);
        providers.add(audioProvider);

        audioProvider.initialize(sdk, liveSession);
        // After resetVoip the provider is gone, so onRosterUpdated sets the local user's audio
        // status to null. If the session is already invalid, getMyself returns null and the roster
        // update is skipped.
        audioProvider.setLeftListener(new AudioListeners.LeftListener() {
            @Override
            public void onVoipLeft(NetworkQualityMonitor qualityMonitor) {
                postServerLog(MxSessionProvider,  "onVoipLeft");
                resetVoip();
                onRosterUpdated(getMyself());
            }
        });
        // Turns audio roster changes into roster updates so that each participant's audio status
        // is recomputed and reported to the app.
        audioProvider.setRosterListener(new AudioListeners.RosterListener() {
            @Override
            public void onVoipRostersUpdated(List<AudioRoster> rosters) {
                if (liveSession == null) {
                    return;
                }
                for (AudioRoster roster : rosters) {
                    MeetingParticipant.VideoState newState = roster.isMuted ? MeetingParticipant.VideoState.Mute : MeetingParticipant.VideoState.Unmute;
                    // The provider may be reset while the loop runs; the remaining rosters are
                    // then skipped.
                    if(audioProvider == null) {
                        break;
                    }

                    // Participants are found by roster id. An unknown one is logged by its ssrc
                    // and skipped.
                    RosterParticipant p = (RosterParticipant) liveSession.getParticipant(roster.rosterId);
                    if (p != null) {
                        onRosterUpdated(p);
                        postServerLog("MxSessionCoreImpl","onVoipRostersUpdated roster=" + p);
                    } else {
                        postServerLog("MxSessionCoreImpl","onVoipRostersUpdated: cannot find the user by " + roster.ssrc);
                    }
                }
            }

            @Override
            public void onVoipRostersLeft(List<AudioRoster> rosters) {
                postServerLog("MxSessionCoreImpl","onVoipRostersLeft roster=");
                if (liveSession == null) {
                    return;
                }
                for (AudioRoster roster : rosters) {
                    Log.d(MxSessionProvider, "mAudioProvider==" + audioProvider);
                    if(audioProvider == null) {
                        break;
                    }

                    RosterParticipant p = null;
                    // The entry with the local ssrc is the user; that status is cleared before the
                    // update. Other entries are found by ssrc.
                    if ( audioProvider.getLocalSsrc() == roster.ssrc) {
                        p = (RosterParticipant) liveSession.getMyRoster();
                        p.setAudioComponentStatus(null);
                    } else {
                        p = (RosterParticipant) liveSession.findParticipantBySsrc(roster.ssrc);
                    }
                    if (p != null) {
                        onRosterUpdated(p);
                        postServerLog("MxSessionCoreImpl","onVoipRostersLeft roster=" + p);
                    }
                }
            }
        });

        AudioListeners.AudioConfig audioConfig = new AudioListeners.AudioConfig();
        audioConfig.muted = isMuted;
        audioProvider.join(audioConfig, qualityListener, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                // The local roster is refreshed before the caller is completed, so the status read
                // from the new provider is already applied.
                if (liveSession != null) {
                    RosterParticipant me = (RosterParticipant) liveSession.getMyRoster();
                    onRosterUpdated(me);
                }
                callback.onCompleted(audioProvider);
                logByCode(500, "Join audio with voip successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetVoip();
                callback.onFailed(error);
                logByCode(200, "Join audio failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Join chat of the current session
     * @throws Exception if the callback or the listener is null
     */
    public void joinChat(ParticipantList.RosterListener config, final Callback<ParticipantList> callback) throws Exception {
        // Uses the same guard order as the other joins, with busy code 1537. The parameter named
        // config is the roster listener passed to the chat provider.
        postServerLog("MxSessionCoreImpl","joinChat mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        if(callback == null || config == null) {
            postServerLog("MxSessionCoreImpl","joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.e(MxSessionProvider, "Join chat failed because of invalid session");
            return;
        }
        if(chatProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(1537));
            logByCode(200, "joinChat chat_already_in_progress");
            return;
        }

        logByCode(500, "joinChat start");

        chatProvider = new ChatProviderImpl(sdk, liveSession);
        providers.add(chatProvider);

        // Clears the chat field when chat quits later, so a new joinChat can succeed.
        chatProvider.setQuitCallback(new ChatProviderImpl.QuitCallback() {
            @Override
            public void onQuit() {
                resetChat();
            }
        });
        chatProvider.joinChat(config, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                // On success the provider itself is returned as the ParticipantList.
                callback.onCompleted(chatProvider);
                logByCode(500, "joinChat completed");
            }

            @Override
            public void onFailed(MeetError error) {
                logByCode(200, "joinChat failed");
                resetChat();
                callback.onFailed(error);
            }
        });
    }

    public void joinQuaraRa(@NonNull MeetingSession.MeetingConfig config,
                             @NonNull final MeetingSession.MeetingErrorCallback whiteboardErrorCallback,
                             @NonNull final Callback<MeetingSession> callback) throws Exception {
        // Same as startQuaraRa, except that it asks the new provider to join instead of start. It
        // shares the quaraRaProvider field and the 2050 busy code with startQuaraRa.
        postServerLog("MxSessionProvider","joinQuaraRa mSessionValid=" + sessionValid);
        if(!sessionValid) {
            callback.onFailed(MeetErrorImpl.fromCode(259));
            Log.w(MxSessionProvider, "Join co-browse failed because of invalid session");
            return;
        }
        if(quaraRaProvider != null) {
            callback.onFailed(MeetErrorImpl.fromCode(2050));
            return;
        }
        postServerLog(MxSessionProvider, "joinQuaraRa create Provider");
        quaraRaProvider = new QuaraRaManager(context, sdk, liveSession);
        providers.add(quaraRaProvider);
        // Frees the field on any later error before passing it to the caller's error callback.
        MeetingSession.MeetingErrorCallback myCallback = new MeetingSession.MeetingErrorCallback() {
            @Override
            public void onError(@Nullable MeetError meetError) {
                resetQuaraRa();
                whiteboardErrorCallback.onError(meetError);
            }
        };
        quaraRaProvider.joinQuaraRa(config, myCallback, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                callback.onCompleted(quaraRaProvider);
                postServerLog(MxSessionProvider,"Join co-browse successfully");
                Log.d(MxSessionProvider, "joinQuaraRa successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetQuaraRa();
                callback.onFailed(error);
                String errorInfo = "Failed to join co-browse and error code is " + error.getCode() + ", error message is " + error.getMessage();
                postServerLog(MxSessionProvider,errorInfo);
                Log.e(MxSessionProvider, errorInfo);
            }
        });

    }

    /**
     * 返回文档共享组件
     * @return
     */
    public FilePresentingProviderImpl getFilePresentingProvider(){
        // Returns the current file-presenting provider, or null when none is joined.
        return filePresentingProvider;
    }

    public void setSessionStateListener(SessionStateListener sessionStateListener) {
        this.sessionStateListener = sessionStateListener;
    }

    public void setEndListener(SessionEndListener endListener) {
        this.endListener = endListener;
    }

    /**
     * Receives onResume from onPresenterChanged and onPause from onPresenterStatusChanged.
     */
    public void setPresenterListener(LifecycleCallbacks presenterListener) {
        this.presenterListener = presenterListener;
    }

    /**
     * The only way to open the gate. The owner must call it with true once the session can be
     * used, and cleanup4 sets it back to false.
     */
    public void setSessionValid(boolean sessionValid) {
        this.sessionValid = sessionValid;
    }

    /**
     * True when the interactor reports no active sharing, and also when there is no interactor.
     */
    public boolean isIdle() {
        return !isSharingActive();
    }

    /**
     * Returns the interactor itself, or null after cleanup4.
     */
    @Override
    public LiveSessionInteractor getState() {
        return liveSession;
    }
}
