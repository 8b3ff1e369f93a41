/*
 * Places outgoing audio calls and joins existing call meets through LiveMeetManager, handing the
 * result back to an ApiCallback<CallSession>. An outgoing call runs as a chain of asynchronous
 * steps: an optional lookup of an existing one-to-one chat, startMeet, a fetch of the meet's
 * binder by session key, and finally sendInvitation, after which the callback receives the new
 * AudioCallSessionImpl. Between steps, tryCancelCall consults canceledCallbacks; when a request is
 * marked canceled, the meet is left and the chain stops without calling back. Failures after a
 * meet exists are reported to the callback and followed by leaveMeet2.
 */
package meet.call;

import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.AudioCallSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import meet.session.SessionController.SessionConfig;

import app.util.UrlUtils;
import util.UserNames;

import app.call.CallLauncher;

import core.AppContext;

public class CallManager implements CallLauncher {

    private static final String TAG = "b";

    /**
     * Store the ApiCallbacks of startCall requests canceled during startCall -> joinMeet workflow.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    @Override
    public void startCall(UserBinder group, final User user, String topic, final CallRequest options, final ApiCallback<CallSession> apiCallback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", user, apiCallback);

        final SessionConfig config = new SessionConfig();
        // A blank topic is replaced by the formatted _Meet string built from the current user's
        // first name.
        config.topic = UrlUtils.isBlank(topic)
                ? AppContext.getFormattedString(R.string._Meet, UserNames.getFirstNameOf(ProfileInteractorImpl.getInstance().getBinderInfo()))
                : topic;
        // Every call placed here is set up as an audio call, with video for all taken from
        // options.videoOn.
        config.isAudioCall = true;
        config.allVideoOn = options.videoOn;

        // First check whether 1 on1 chat already exists or not.
        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", user);

        if (options.userBinder != null) {
            config.originalBinderId = options.userBinder.getBoardId();
            startMeet(options, config, user, group, apiCallback);
        } else {
            CallSessionImpl.checkPrivateChatExisting(user, options.directChat, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder object) {
                    Log.d(TAG, "checkPrivateChatExisting: completed");

                    // Check if the user has already canceled.
                    if (isCanceled(apiCallback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(apiCallback);
                        return;
                    }

                    // A null result means no one-to-one chat was found, so originalBinderId stays
                    // unset; the meet is still started from group, not from this chat.
                    if (object != null) {
                        config.originalBinderId = object.getBoardId();
                    }
                    startMeet(options, config, user, group, apiCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errorCode, errorMessage);
                    // No meet has been started by this request yet, so the error is only passed on
                    // and nothing is left.
                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void joinCall(Meet meet, final ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.MeetJoinListener joinListener = new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);

                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
                LiveMeetManager.getInstance().leaveMeet2(null);
            }

            @Override
            public void onJoined(String sessionKey) {
                Log.d(TAG, "joinCall() success.");

                if (tryCancelCall(apiCallback)) {
                    return;
                }

                // The cast requires meet to be a MeetImpl, otherwise a ClassCastException is
                // thrown. Joining passes a null peer into the new call session.
                UserBinder binder = ((MeetImpl)meet).getUserBinder();
                MeetSessionImpl session = new MeetSessionImpl(binder);
                CallSession callSession = new AudioCallSessionImpl(null, meet, session);
                if (apiCallback != null) {
                    apiCallback.onCompleted(callSession);
                }
            }

            @Override
            public void onRoomStatus(LiveMeetManager.PersonalRoomStatus status) {
            }
        };

        // Joining is keyed by the meet's ID; success and failure both arrive through joinListener.
        LiveMeetManager.getInstance().joinMeet(meet.getID(), true, joinListener, null);
    }

    /**
     * Test whether the ApiCallback of Start Call request is canceled already.
     *
     */
    private boolean isCanceled(ApiCallback<CallSession> apiCallback) {
        // A null callback is never canceled, and SparseBooleanArray.get returns false for keys
        // never stored.
        return (apiCallback != null) && canceledCallbacks.get(apiCallback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.d(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }


    /**
     * Returning true tells the caller to stop the chain: the meet has already been left and the
     * cancel entry removed.
     */
    private boolean tryCancelCall(ApiCallback<CallSession> apiCallback) {
        // Check if the user has already canceled the request.
        if (isCanceled(apiCallback)) {
            // Cancel the call.
            LiveMeetManager.getInstance().leaveMeet2(null);

            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", apiCallback);
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }


    private void startMeet(CallRequest request, final SessionConfig config, final User user, final UserBinder chat, final ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.MeetStartListener listener = new LiveMeetManager.MeetStartListener() {
            @Override
            public void onStarted(String sessionKey) {
                Log.d(TAG, "onMeetStarted: completed");

                if (tryCancelCall(apiCallback)) {
                    return;
                }

                if (request != null) {
                    // Meet flags and video choice are applied once the meet exists, before the
                    // peer is invited.
                    LiveMeetManager.getInstance().applyMeetFlags(request.meetFlags, request.videoOn);
                }
                // The session key is read back from LiveMeetManager rather than taken from the
                // listener argument.
                queryMeetAndInvite(user, LiveMeetManager.getInstance().getSessionKey(), apiCallback);
            }

            @Override
            public void onStartFailed(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
                // For error code 258 the meet is not left; every other start failure also leaves
                // the meet.
                if (errCode != 258) {
                    LiveMeetManager.getInstance().leaveMeet2(null);
                }
            }
        };

        // Extras are copied into the config before the meet starts so they travel with it.
        if (config != null && request != null) {
            config.extras = request.extras;
        }
        // With no group binder a standalone meet is started; otherwise the meet is started from
        // that binder.
        if (chat == null) {
            LiveMeetManager.getInstance().startMeet(config, null, true, listener);
        } else {
            LiveMeetManager.getInstance().startMeetFromBinder(chat, config, listener);
        }
    }

    private void queryMeetAndInvite(final User peer, String sessionKey, final ApiCallback<CallSession> apiCallback) {
        // Query the meet session which is with the call instance.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(sessionKey, "", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.d(TAG, "queryMeet: success.");

                if (tryCancelCall(apiCallback)) {
                    return;
                }

                // The meet and the meet session are both built from the same fetched binder.
                MeetImpl meet = new MeetImpl(binder);
                MeetSessionImpl session = new MeetSessionImpl(binder);
                final CallSession callSession = new AudioCallSessionImpl(peer, meet, session);
                callSession.sendInvitation(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void object) {
                        // The caller receives the session only after the invitation succeeds; a
                        // failed invitation leaves the meet.
                        if (apiCallback != null) {
                            apiCallback.onCompleted(callSession);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (apiCallback != null) {
                            apiCallback.onError(errorCode, errorMessage);
                        }
                        LiveMeetManager.getInstance().leaveMeet2(null);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
                LiveMeetManager.getInstance().leaveMeet2(null);
            }
        });
    }
}
