/*
 * Keeps a single client that starts, joins, rejects and cancels UC calls by driving
 * LiveMeetManager meets, and follows incoming and outgoing calls through call-log events.
 * startCall, startPBXCall and joinCall apply the meet flags and start or join a meet, in most
 * paths after ensureNoActiveCallSession confirms that no call session is busy. Their async steps
 * call tryCancelCall, which checks the hash codes that cancelCall records in canceledCallbacks.
 * joinCall ends in createCallSession, which stores the shared callSession. A non-null
 * setCallEventListener subscribes this object to call logs, so onUserCallLogsCreated and
 * onUserCallLogsUpdated fill incomingCalls and outgoingCalls by call id, raise new calls through
 * handleIncomingCall and report updates; passing null clears that state.
 */
package com.belrazo.sdk2.chat.impl;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.ChatClient;
import com.belrazo.sdk2.chat.ChatClientUCCallEx;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import app.callback.ContactManager;

import app.binder.client.LoggerProvider;
import app.binder.model.ItemEntity;
import app.binder.model.UserCallLog;

import app.callback.BoardService;
import app.callback.Callback;
import app.callback.CallLogInteractor;
import app.callback.ProfileInteractorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meet.session.SessionController;

import util.StringUtils;

import app.util.UserNameUtil;

import core.AppContext;

public class ChatClientImpl implements ChatClient, CallLogInteractor.CallLogListener {
    /**
     * Regex that matches every character except digits, *, # and +; startPBXCall deletes the
     * matches, so "+1 (555) 010-2000" dials as "+15550102000".
     */
    public static final String PHONE_NUM_PATTERN = "[^0-9*#+]";
    static final String TAG = "ChatClientImpl";
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object; cleanup
     * resets it to null, and the next getInstance then builds a new client.
     */
    private static volatile ChatClientImpl instance;
    /**
     * Receives received and updated calls; setting or clearing it through setCallEventListener
     * also turns the contact registration and the call-log subscription on or off.
     */
    private ChatClientUCCallEx.CallEventListener callEventListener;
    /**
     * Current call session, assigned only in createCallSession and dropped by
     * ensureNoActiveCallSession, by onUserCallLogsUpdated once its call finishes, and by
     * setCallEventListener(null).
     */
    private CallSessionImpl callSession;
    /**
     * Calls built from call logs of type 20, keyed by call id, so repeated events for one id reuse
     * the same Call object.
     */
    private Map<String, Call> incomingCalls = new HashMap();
    /**
     * Incoming call being raised right now; while it is non-null, handleIncomingCall raises no
     * further new call.
     */
    private Call lastIncomingCall;
    private MeetSession meetSession;
    /**
     * Calls built from call logs of type 10, keyed by call id in the same way as incomingCalls.
     */
    private Map<String, Call> outgoingCalls = new HashMap();
    private CallLogInteractor userCallLogsInteractor;
    /**
     * Keys are callback hash codes recorded by cancelCall; an entry is removed once a pending step
     * acts on the cancellation.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * Uses PhoneNumberUtils.compare, which tolerates formatting differences between the two
     * numbers; a null contact gives false despite the annotation.
     */
    public boolean isMobileNumber(@NonNull String number, @NonNull UserBase contact) {
        return contact != null && PhoneNumberUtils.compare(number, contact.getPhoneNumber());
    }

    /**
     * True only when cancelCall got this callback's hashCode and the entry has not yet been
     * removed; a null callback never counts as canceled.
     */
    final boolean isCallCanceled(ApiCallback<CallSession> apiCallback) {
        return apiCallback != null && this.canceledCallbacks.get(apiCallback.hashCode());
    }

    /**
     * The first check skips the lock once an instance exists; the second, inside the lock, stops
     * two threads that both saw null from building two instances.
     */
    public static ChatClientImpl getInstance() {
        if (instance == null) {
            synchronized (ChatClientImpl.class) {
                if (instance == null) {
                    instance = new ChatClientImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false only when the stored session's meet is still in progress. Otherwise it drops
     * the stale session, first clearing lastIncomingCall if it is that session's call, and returns
     * true. With no stored session it returns true and changes nothing. Callers read false as
     * busy.
     */
    private boolean ensureNoActiveCallSession() {
        CallSessionImpl callSessionImpl = this.callSession;
        if (callSessionImpl != null) {
            MeetSession meetSession = callSessionImpl.getMeetSession();
            if (meetSession != null && meetSession.getMeet() != null && meetSession.getMeet().isInProgress()) {
                Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
                return false;
            }
            Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
            Call call = this.lastIncomingCall;
            if (call != null && call.equals(this.callSession.getCall())) {
                Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
                this.lastIncomingCall = null;
            }
            this.callSession = null;
        }
        return true;
    }

    /**
     * Ends or leaves an open meet session asynchronously and, on success or error alike, cleans it
     * up and clears the singleton. The logger, the listener and the singleton reference are
     * released at once, without waiting for the meet to end.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup() called");
        if (this.meetSession != null) {
            Log.w(TAG, "cleanup: meet session is not null and end it now.");
            this.meetSession.endOrLeaveMeet(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    ChatClientImpl.this.meetSession.cleanup();
                    ChatClientImpl.this.meetSession = null;
                    ChatClientImpl.instance = null;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(ChatClientImpl.TAG, "cleanup: endOrLeaveMeet onError() called with: errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), errorMsg);
                    ChatClientImpl.this.meetSession.cleanup();
                    ChatClientImpl.this.meetSession = null;
                    ChatClientImpl.instance = null;
                }
            });
        }
        LoggerProvider.getInstance().cleanup();
        // Going through setCallEventListener(null) rather than nulling the field also unregisters
        // contacts, clears the call maps and session, and cleans up the call-log interactor.
        if (this.callEventListener != null) {
            setCallEventListener(null);
        }
        instance = null;
    }

    /**
     * Fails with -3000 when a session is busy or when the user is not a UserImpl. Otherwise it
     * checks the one-on-one binder with the peer and then starts a UC meet. Each async step checks
     * for cancellation first; once the meet starts, tryCancelCall leaves it if the caller has
     * canceled in the meantime.
     */
    @Override
    public void startCall(User user, @NonNull final ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "startCall() called with: user = {}, apiCallback = {}", user, apiCallback);
        if (!ensureNoActiveCallSession()) {
            if (apiCallback != null) {
                apiCallback.onError(-3000, "Existing call session");
                return;
            }
            return;
        }
        SessionController.SessionConfig config = new SessionController.SessionConfig();
        // The topic is the _s_Call string formatted with the current user's first name.
        config.topic = AppContext.getString(R.string._s_Call, UserNameUtil.getFirstNameOf(ProfileInteractorImpl.getInstance().getBinderInfo()));
        config.isUCCall = true;
        LiveMeetManager.getInstance().applyMeetFlags(true, false);
        if (user instanceof UserImpl) {
            Log.i(TAG, "startCall: check existing 1 on 1 binder");
            CallSessionImpl.checkPrivateChatExisting(user, true, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    // A cancel that arrives during the binder check only needs its marker removed,
                    // because no meet has been started yet that would have to be left.
                    if (ChatClientImpl.this.isCallCanceled(apiCallback)) {
                        Log.w(ChatClientImpl.TAG, "checkPrivateChatExisting: canceled");
                        ChatClientImpl.this.removeCanceledCallback(apiCallback);
                    } else {
                        Log.i(ChatClientImpl.TAG, "checkPrivateChatExisting: completed");
                        LiveMeetManager.getInstance().startMeet(config, null, false, new LiveMeetManager.MeetStartListener() {
                            @Override
                            public void onMeetStarted(String meetId) {
                                Log.i(ChatClientImpl.TAG, "onMeetStarted: meetId={}", meetId);
                                ChatClientImpl.this.tryCancelCall(apiCallback, null);
                            }

                            @Override
                            public void onMeetStartFailed(int errCode, String errMsg) {
                                Log.e(ChatClientImpl.TAG, "onMeetStartFailed: errorCode={}, errMsg={}", Integer.valueOf(errCode), errMsg);
                                if (apiCallback != null) {
                                    apiCallback.onError(errCode, errMsg);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    ApiCallback apiCallback2 = apiCallback;
                    if (apiCallback2 != null) {
                        apiCallback2.onError(errorCode, message);
                    }
                }
            });
        } else if (apiCallback != null) {
            apiCallback.onError(-3000, "No peer user info.");
        }
    }

    /**
     * Delegates with no user, so the meet gets no user object.
     */
    @Override
    public void startPBXCall(@NonNull String number, ApiCallback<CallSession> apiCallback) {
        startPBXCall(null, number, apiCallback);
    }

    /**
     * Throws on a null-or-empty number. When stripping with PHONE_NUM_PATTERN leaves nothing, as
     * with "()-", it logs a warning and returns without calling the callback. A busy session fails
     * with -3000.
     */
    public void startPBXCall(User user, @NonNull String number, ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "startPBXCall: user={}, number={}", user, number);
        if (StringUtils.isEmpty(number)) {
            throw new IllegalArgumentException("The number must not be empty!");
        }
        String dialString = number.replaceAll(PHONE_NUM_PATTERN, "");
        Log.i(TAG, "startPBXCall: dialString={}", dialString);
        if (StringUtils.isEmpty(dialString)) {
            Log.w(TAG, "startPBXCall: empty number");
        } else if (!ensureNoActiveCallSession()) {
            if (apiCallback != null) {
                apiCallback.onError(-3000, "Existing call session");
                return;
            }
            return;
        } else {
            SessionController.SessionConfig config = new SessionController.SessionConfig();
            config.topic = AppContext.getString(R.string._s_Call, UserNameUtil.getFirstNameOf(ProfileInteractorImpl.getInstance().getBinderInfo()));
            config.isUCCall = true;
            LiveMeetManager.getInstance().applyMeetFlags(true, false);
            // A non-null user must be a UserImpl, or the cast throws ClassCastException.
            startMeetForPBXCall(config, user != null ? ((UserImpl) user).getUserObject() : null, number, apiCallback);
        }
    }

    /**
     * Leaves any running meet at once, then records the hash so each async step still pending for
     * that callback stops at its next tryCancelCall or isCallCanceled check. The caller must pass
     * the hashCode of the exact callback that it gave to the start or join call.
     */
    @Override
    public void cancelCall(int callHashCode) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "cancelCall: meet existing, end directly!");
            LiveMeetManager.getInstance().leaveMeet2(null);
        }
        Log.i(TAG, "cancelCall: callbackHash={}", Integer.valueOf(callHashCode));
        this.canceledCallbacks.put(callHashCode, true);
    }

    /**
     * Fetches the binder for meetId, wraps it in a MeetSessionImpl and stores the resulting
     * CallSessionImpl as the current session before passing it to the callback. If the call was
     * canceled during the fetch, the meet is left and no session is stored.
     */
    private void createCallSession(final Call call, final String meetId, final ApiCallback<CallSession> apiCallback) {
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(meetId, "", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i(ChatClientImpl.TAG, "queryMeet: completed");
                if (ChatClientImpl.this.tryCancelCall(apiCallback, null)) {
                    return;
                }
                MeetSessionImpl meetSession = new MeetSessionImpl(userBinder);
                ChatClientImpl.this.callSession = new CallSessionImpl(call, meetSession);
                apiCallback.onCompleted(ChatClientImpl.this.callSession);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(ChatClientImpl.TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorCode), message);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    /**
     * Takes one of two paths. With a meet id, it stores CONNECTING and then joins that meet:
     * auto-joined audio stores CONNECTED, failed audio stores FAILED and leaves. With no meet id,
     * it starts a new meet, but only when no session is busy, and stores CONNECTING with the
     * meet's session key. Both paths end in createCallSession. A null call is logged and returns
     * with no callback.
     */
    @Override
    public void joinCall(final Call call, @NonNull final ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }
        LiveMeetManager.getInstance().applyMeetFlags(true, false);
        // Used only by the join path; onJoined turns the joined meet into a call session unless
        // the call was canceled.
        LiveMeetManager.MeetJoinListener meetJoinListener = new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onPersonalRoomStatusChanged(LiveMeetManager.PersonalRoomStatus status) {
            }

            @Override
            public void onJoined(String meetId) {
                Log.i(ChatClientImpl.TAG, "joinCall() success.");
                if (ChatClientImpl.this.tryCancelCall(apiCallback, null)) {
                    return;
                }
                ChatClientImpl.this.createCallSession(call, meetId, apiCallback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(ChatClientImpl.TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
            }
        };
        if (!StringUtils.isEmpty(call.getMeetId())) {
            LiveMeetManager.AudioJoinListener audioListener = new LiveMeetManager.AudioJoinListener() {
                @Override
                public void onAudioAutoJoinFailed(MeetError error) {
                    Log.e(ChatClientImpl.TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", Integer.valueOf(error.getErrorCode()), error.getErrorMessage());
                    // The FAILED status is written without a result callback, and the meet is left
                    // regardless of that write's outcome.
                    CallSessionImpl.updateCallStatus(call, CallState.FAILED, null);
                    LiveMeetManager.getInstance().leaveMeet2(null);
                }

                @Override
                public void onAudioAutoJoined() {
                    Log.i(ChatClientImpl.TAG, "onAudioAutoJoined");
                    // Cancellation is checked before CONNECTED is stored, so a call canceled
                    // during the audio join is left by tryCancelCall and is not marked connected.
                    if (ChatClientImpl.this.tryCancelCall(apiCallback, null)) {
                        return;
                    }
                    if (!StringUtils.isEmpty(call.getMeetId())) {
                        CallSessionImpl.updateCallStatus(call, CallState.CONNECTED, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                ApiCallback apiCallback2 = apiCallback;
                                if (apiCallback2 != null) {
                                    apiCallback2.onError(errorCode, message);
                                }
                                // A failed CONNECTED update both reports the error and leaves the
                                // meet.
                                LiveMeetManager.getInstance().leaveMeet2(null);
                            }
                        });
                        return;
                    }
                }
            };
            // The join happens only in onCompleted, so a failed CONNECTING update reports an error
            // and never enters the meet.
            CallSessionImpl.updateCallStatus(call, CallState.CONNECTING, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    LiveMeetManager.getInstance().joinMeet(call.getMeetId(), false, meetJoinListener, audioListener);
                }

                @Override
                public void onError(int errorCode, String message) {
                    ApiCallback apiCallback2 = apiCallback;
                    if (apiCallback2 != null) {
                        apiCallback2.onError(errorCode, message);
                    }
                }
            });
            return;
        } else if (!ensureNoActiveCallSession()) {
            return;
        } else {
            SessionController.SessionConfig config = new SessionController.SessionConfig();
            // Unlike startCall, the topic here uses the user's full name from getName().
            config.topic = AppContext.getString(R.string._s_Call, ProfileInteractorImpl.getInstance().getBinderInfo().getName());
            config.isUCCall = true;
            LiveMeetManager.getInstance().applyMeetFlags(true, false);
            LiveMeetManager.getInstance().startMeet(config, null, false, new LiveMeetManager.MeetStartListener() {
                @Override
                public void onMeetStarted(String meetId) {
                    Log.i(ChatClientImpl.TAG, "joinCall() success.");
                    if (ChatClientImpl.this.tryCancelCall(apiCallback, null)) {
                        return;
                    }
                    // This overload also records the session key and recording folder id of the
                    // meet just started, with no result callback.
                    CallSessionImpl.updateCallStatus(call, CallState.CONNECTING, LiveMeetManager.getInstance().getSessionKey(), LiveMeetManager.getInstance().getRecordingFolderId(), null);
                    ChatClientImpl.this.createCallSession(call, meetId, apiCallback);
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    Log.i(ChatClientImpl.TAG, "onMeetStartFailed: errCode={}, errMsg={}", Integer.valueOf(errCode), errMsg);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });
            return;
        }
    }

    /**
     * Stores DECLINED for the call and passes the outcome of that update on to the callback.
     */
    @Override
    public void rejectCall(Call call, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        CallSessionImpl.updateCallStatus(call, CallState.DECLINED, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                ApiCallback apiCallback2 = apiCallback;
                if (apiCallback2 != null) {
                    apiCallback2.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, final String errMsg) {
                ApiCallback apiCallback2 = apiCallback;
                if (apiCallback2 != null) {
                    apiCallback2.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * A non-null listener registers contacts, builds a new call-log interactor, subscribes this
     * object for the current user's binder info and fetches the call logs. Null unregisters
     * contacts and clears the session, the pending incoming call, both call maps and the
     * interactor.
     */
    @Override
    public void setCallEventListener(ChatClientUCCallEx.CallEventListener eventListener) {
        this.callEventListener = eventListener;
        if (eventListener != null) {
            ContactManager.getInstance().register();
            this.userCallLogsInteractor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            this.userCallLogsInteractor.addListener(ProfileInteractorImpl.getInstance().getBinderInfo(), this);
            // The fetch callbacks ignore both the result and errors; this object learns of calls
            // only through the CallLogListener methods.
            this.userCallLogsInteractor.fetchCallLogs(new Callback<List<UserCallLog>>() {
                @Override
                public void onCompleted(List<UserCallLog> result) {
                }

                @Override
                public void onError(int errCode, final String errMsg) {
                }
            });
            return;
        }
        ContactManager.getInstance().unregister();
        this.callSession = null;
        this.lastIncomingCall = null;
        this.incomingCalls.clear();
        this.outgoingCalls.clear();
        CallLogInteractor callLogService = this.userCallLogsInteractor;
        if (callLogService != null) {
            callLogService.cleanup();
            this.userCallLogsInteractor = null;
        }
    }

    /**
     * Synchronous lookup in the contact cache; returns null when the id is unknown.
     */
    public User getContactWithUserId(@NonNull String userId) {
        UserBase contact = ContactManager.getInstance().findByUserId(userId);
        if (contact != null) {
            return new UserImpl(contact);
        }
        return null;
    }

    /**
     * A null-or-empty id does nothing, and the callback is never called; a successful add that
     * yields a null contact also produces no callback.
     */
    public void addContactWithUserId(String userId, final ApiCallback<User> apiCallback) {
        if (!StringUtils.isEmpty(userId)) {
            ContactManager.getInstance().addContact(userId, new Callback<ItemEntity>() {
                @Override
                public void onCompleted(ItemEntity chatContact) {
                    Log.i(ChatClientImpl.TAG, "addContactWithUserId: completed");
                    ApiCallback apiCallback2 = apiCallback;
                    if (apiCallback2 != null && chatContact != null) {
                        apiCallback2.onCompleted(new UserImpl(chatContact));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(ChatClientImpl.TAG, "onError: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    ApiCallback apiCallback2 = apiCallback;
                    if (apiCallback2 != null) {
                        apiCallback2.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Builds a temporary contacts interactor, loads the whole board list and returns the first
     * contact whose uniqueId and orgId both match, or null. TextUtils.equals counts two nulls as
     * equal, so a null orgId matches contacts that have no org id.
     */
    @Override
    public void getContactWithUniqueId(@NonNull String uniqueId, String orgId, @NonNull final ApiCallback<User> apiCallback) {
        Log.i(TAG, "getContactWithUniqueId() called() with uniqueId = {}, orgId = {}, callback = {}", uniqueId, orgId, apiCallback);
        final BoardService userContactsInteractor = InteractorFactory.getInstance().makeUserContactsInteractor();
        userContactsInteractor.initialize(LoggerProvider.getInstance(), null);
        userContactsInteractor.loadBoardList(new Callback<Collection<ItemEntity>>() {
            @Override
            public void onCompleted(Collection<ItemEntity> collection) {
                Log.i(ChatClientImpl.TAG, "getContactWithUniqueId() subscribe contacts success with contact size = {}", Integer.valueOf(collection.size()));
                UserImpl matchUser = null;
                for (ItemEntity contact : collection) {
                    if (contact != null && TextUtils.equals(uniqueId, contact.getUniqueId()) && TextUtils.equals(orgId, contact.getOrgId())) {
                        matchUser = new UserImpl(contact);
                        break;
                    }
                }
                // The temporary contacts interactor is cleaned up on success and on error.
                userContactsInteractor.cleanup();
                apiCallback.onCompleted(matchUser);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(ChatClientImpl.TAG, "getContactWithUniqueId() subscribe failed with errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), errorMsg);
                userContactsInteractor.cleanup();
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * Synchronous lookup by number in the contact cache; returns null when nothing matches.
     */
    public User getContactWithNumber(@NonNull final String number) {
        ContactManager contactManager = ContactManager.getInstance();
        UserBase contact = contactManager.findByNumber(number);
        if (contact != null) {
            return new UserImpl(contact);
        }
        return null;
    }

    /**
     * When the callback was canceled, it deletes the given call log if there is one, leaves the
     * meet, removes the marker and returns true so the caller stops. Otherwise it does nothing and
     * returns false. Every call in this class passes a null call log.
     */
    final boolean tryCancelCall(ApiCallback<CallSession> apiCallback, UserCallLog callLog) {
        if (isCallCanceled(apiCallback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", apiCallback);
            if (callLog != null) {
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", callLog);
                InteractorFactory.getInstance().makeUserCallLogsInteractor().deleteCallLog(callLog, 200, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(ChatClientImpl.TAG, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(ChatClientImpl.TAG, "tryCancelCall: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    }
                });
            }
            LiveMeetManager.getInstance().leaveMeet2(null);
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    /**
     * Removing the marker keeps a later call that reuses the same callback object from being
     * treated as canceled.
     */
    final void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            this.canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    /**
     * Starts the meet; on start it only checks for cancellation, and a failure to start is passed
     * on to the callback.
     */
    private void startMeetForPBXCall(SessionController.SessionConfig config, UserBase userObject, @NonNull String number, final ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.getInstance().startMeet(config, null, false, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String meetId) {
                ChatClientImpl.this.tryCancelCall(apiCallback, null);
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                ApiCallback apiCallback2 = apiCallback;
                if (apiCallback2 != null) {
                    apiCallback2.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Logs of type 20 become or reuse Calls in incomingCalls and are collected; logs of type 10
     * are only registered in outgoingCalls, and other types are skipped. Only the first collected
     * incoming call is considered, and only when it is INITIALIZED or RINGING. Example: for the
     * batch [type 10 A, type 20 B RINGING, type 20 C], A is stored, B is raised and C is only
     * stored.
     */
    @Override
    public void onUserCallLogsCreated(List<UserCallLog> callLogs) {
        if (callLogs != null && !callLogs.isEmpty()) {
            List<Call> calls = new ArrayList<>();
            for (UserCallLog log : callLogs) {
                if (log != null) {
                    if (log.getType() == 20) {
                        Call call = this.incomingCalls.get(log.getCallId());
                        if (call == null) {
                            call = new Call(log);
                            this.incomingCalls.put(log.getCallId(), call);
                        }
                        calls.add(call);
                    } else if (log.getType() == 10) {
                        Call call2 = this.outgoingCalls.get(log.getCallId());
                        if (call2 == null) {
                            call2 = new Call(log);
                            this.outgoingCalls.put(log.getCallId(), call2);
                        }
                    }
                }
            }
            if (!calls.isEmpty()) {
                Call call3 = calls.get(0);
                Log.i(TAG, "onUserCallLogsCreated: call={}", call3);
                if (call3 != null && (call3.getState() == CallState.INITIALIZED || call3.getState() == CallState.RINGING)) {
                    handleIncomingCall(call3);
                }
            }
        }
    }

    /**
     * Each log of type 20 or 10 reuses or creates its Call in the matching map and is collected.
     * For each call it may release lastIncomingCall and, when it is the current session's call,
     * send a feed and end the session. The listener then gets every collected call, which is an
     * empty list when no log had type 20 or 10.
     */
    @Override
    public void onUserCallLogsUpdated(List<UserCallLog> callLogs) {
        Call call;
        if (callLogs != null && !callLogs.isEmpty()) {
            List<Call> updatedCalls = new ArrayList<>();
            for (UserCallLog log : callLogs) {
                if (log != null) {
                    if (log.getType() == 20) {
                        Call call2 = this.incomingCalls.get(log.getCallId());
                        if (call2 == null) {
                            call2 = new Call(log);
                            this.incomingCalls.put(log.getCallId(), call2);
                        }
                        updatedCalls.add(call2);
                        call = call2;
                    } else if (log.getType() == 10) {
                        Call call3 = this.outgoingCalls.get(log.getCallId());
                        if (call3 == null) {
                            call3 = new Call(log);
                            this.outgoingCalls.put(log.getCallId(), call3);
                        }
                        updatedCalls.add(call3);
                        call = call3;
                    } else {
                        call = null;
                    }
                    if (call != null) {
                        CallState callState = call.getState();
                        Call call4 = this.lastIncomingCall;
                        // Only these five states free the incoming slot, so a later new call can
                        // be raised.
                        if (call4 != null && call4.equals(call) && (callState == CallState.CANCELED || callState == CallState.DECLINED || callState == CallState.NO_ANSWER || callState == CallState.ENDED || callState == CallState.FAILED)) {
                            this.lastIncomingCall = null;
                        }
                        CallSessionImpl callSessionImpl = this.callSession;
                        boolean isLastCallSession = callSessionImpl != null && call.equals(callSessionImpl.getCall());
                        Log.i(TAG, "onUserCallLogsUpdated: call={}, isLastCallSession={}", call, Boolean.valueOf(isLastCallSession));
                        if (isLastCallSession) {
                            if (call.isOutgoing()) {
                                if (callState == CallState.ENDED) {
                                    CallSessionImpl.sendCallFeed(call, CallState.ENDED);
                                } else if (callState == CallState.DECLINED) {
                                    CallSessionImpl.sendCallFeed(call, CallState.DECLINED);
                                } else if (callState == CallState.CANCELED) {
                                    CallSessionImpl.sendCallFeed(call, CallState.CANCELED);
                                } else if (callState != CallState.FAILED) {
                                    if (callState == CallState.NO_ANSWER) {
                                        CallSessionImpl.sendCallFeed(call, CallState.NO_ANSWER);
                                    }
                                }
                            }
                            // The meet is left here only when this user hosts it; the session is
                            // dropped on any finished state.
                            if (callState.isFinished() && LiveMeetManager.getInstance().isHost()) {
                                Log.i(TAG, "onUserCallLogsUpdated: end background meet");
                                LiveMeetManager.getInstance().leaveMeet2(null);
                            }
                            if (callState.isFinished()) {
                                this.callSession = null;
                            }
                        }
                    }
                }
            }
            ChatClientUCCallEx.CallEventListener callEventListener = this.callEventListener;
            if (callEventListener != null) {
                callEventListener.onCallsUpdated(updatedCalls);
            }
        }
    }

    @Override
    public void onUserCallLogsDeleted(List<UserCallLog> list) {
    }

    /**
     * Does nothing when a session is busy or any meet is in progress, and only logs when another
     * incoming call is pending. Otherwise it claims the slot, stores RINGING and then notifies the
     * listener. If that update fails but the call is already RINGING, the listener is still
     * notified.
     */
    private void handleIncomingCall(final Call call) {
        Log.i(TAG, "handleIncomingCall: begin");
        if (!ensureNoActiveCallSession() || LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "handleIncomingCall: already in a call/meet!");
            return;
        }
        if (this.lastIncomingCall != null) {
            Log.w(TAG, "handleIncomingCall: call existing");
        } else {
            Log.i(TAG, "handleIncomingCall: received a new call");
            // Set before the async update, so a second call that arrives before the update
            // completes finds the slot taken.
            this.lastIncomingCall = call;
            CallSessionImpl.updateCallStatus(call, CallState.RINGING, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(ChatClientImpl.TAG, "handleIncomingCall: completed");
                    if (ChatClientImpl.this.callEventListener != null) {
                        ChatClientImpl.this.callEventListener.onCallsReceived(Arrays.asList(call));
                    }
                }

                @Override
                public void onError(int errorCode, final String message) {
                    Log.e(ChatClientImpl.TAG, "handleIncomingCall: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    if (call != null && call.getState() == CallState.RINGING) {
                        Log.i(ChatClientImpl.TAG, "handleIncomingCall: already in ring");
                        if (ChatClientImpl.this.callEventListener != null) {
                            ChatClientImpl.this.callEventListener.onCallsReceived(Arrays.asList(call));
                        }
                    }
                }
            });
        }
        Log.i(TAG, "handleIncomingCall: end");
    }
}
