/*
 * Wraps the binder and live-meet layers to list, start, join, accept, decline and delete meets,
 * and turns their results into Meet and MeetSession objects for the SDK caller. Every path reports
 * back through an ApiCallback; on failure most paths convert the lower-level error code with
 * ErrorCodeUtils and MepClientInternal.mapMepErrorCode first. Starting or joining first refuses
 * when LiveMeetManager already reports a meet in progress. It then splits into an audio-call
 * branch, chosen by a non-blank uniqueId or a UC-meet binder, and a normal-meet branch, which ends
 * in makeMeetSession fetching the binder again. The binderApi built in the constructor is shared
 * by listing, change listening, delete, accept and decline, and cleanup releases it.
 */
package com.belrazo.sdk.meet.impl;

import androidx.annotation.NonNull;

import app.callback.BinderApi;
import app.callback.Callback;
import app.util.UrlUtils;

import com.belrazo.binder.model.entity.EmailUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.call.CallLauncher;

import meet.call.CallSessionManager;

import dalrarix.MeetErrorCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <h1>The <code>MeetRepo</code> exposes API with repositories to the <code>Meet</code> model.
 */
public class MeetRepoImpl implements MeetRepo {
    private static final String TAG = MeetRepoImpl.class.getSimpleName();

    /**
     * Interactor for meet listing and binder operations; created once in the constructor, and each
     * use is guarded by a null check except in acceptMeet and declineMeet.
     */
    private final BinderApi binderApi;

    /**
     * Constructor.
     */
    public MeetRepoImpl() {
        binderApi = InteractorFactory.getInstance().makeUserMeetsInteractor();
    }

    /**
     * Wraps each UserBinder in a MeetImpl, keeping input order; never returns null, so a null or
     * empty input gives a new empty list.
     */
    private List<Meet> toMeetList(List<UserBinder> userBinders) {
        List<Meet> list = new ArrayList<>();
        if (userBinders == null || userBinders.isEmpty()) {
            return list;
        }
        for (UserBinder ub : userBinders) {
            list.add(new MeetImpl(ub));
        }

        return list;
    }

    /**
     * Not supported; use <code>fetchMeets()</code> instead.
     */
    @Override
    public List<Meet> getList() {
        // Callers must use the asynchronous fetchMeets with a time range instead.
        throw new UnsupportedOperationException("Use API fetchMeets() instead.");
    }

    /**
     * To cleanup dependencies before be released.
     */
    @Override
    public void cleanup() {
        // Releases the interactor's resources; the field keeps its reference, so the object is not
        // rebuilt afterwards.
        if (binderApi != null) {
            binderApi.cleanup();
        }
    }

    /**
     * To set the <code>Meet</code> changed listener to listen to any meet event.
     *
     * @param l the <code>OnRepoChangedListener</code>
     */
    @Override
    public void setOnChangedListener(@NonNull final BaseRepo.OnRepoChangedListener<Meet> l) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", l);
        if (l != null) {
            if (binderApi != null) {
                // Each call registers a new anonymous listener object, and every binder event is
                // converted with toMeetList before it is forwarded to l; afterwards
                // loadBinders(null) runs so the load's reported changes reach the listener just
                // added.
                binderApi.addListener(new BinderApi.MeetListener() {
                    @Override
                    public void onMeetsCreated(List<UserBinder> meet) {
                        Log.i(TAG, "setOnChangedListener() onMeetsCreated() called with meet.size = {}", meet.size());
                        l.onCreated(toMeetList(meet));
                    }

                    @Override
                    public void onMeetsDeleted(List<UserBinder> meet) {
                        Log.i(TAG, "setOnChangedListener() onMeetsDeleted() called with meet.size = {}", meet.size());
                        l.onDeleted(toMeetList(meet));
                    }

                    @Override
                    public void onMeetsUpdated(List<UserBinder> meet) {
                        Log.i(TAG, "setOnChangedListener() onMeetsUpdated() called with meet.size = {}", meet.size());
                        l.onUpdated(toMeetList(meet));
                    }
                });
                // Load meets after adding the listener.
                binderApi.loadBinders(null);
            }

        } else {
            // A null listener clears the interactor's binders rather than removing a registered
            // listener.
            if (binderApi != null) {
                binderApi.resetBinders();
            }
        }
    }

    /**
     * To fetch the meet list in the given time range.
     *
     * @param startTime start time stamp
     * @param endTime   end time stamp
     * @param callback  the callback to notify the data
     */
    @Override
    public void fetchMeets(long startTime, long endTime, @NonNull final ApiCallback<List<Meet>> callback) {
        Log.i(TAG, "getList() called with callback = {}", callback);

        // Rejects non-positive or empty ranges, e.g. start=100, end=100 fails since start >= end,
        // while start=100, end=200 passes; without this check the range query would run with
        // meaningless bounds.
        if (startTime <= 0 || endTime <= 0 || startTime >= endTime) {
            Log.w(TAG, "fetchMeets: invalid parameters!");
            if (callback != null) {
                callback.onError(MeetErrorCode.MEPInvalidParamError.getCode(), MeetErrorCode.MEPInvalidParamError.getMessage());
            }
            return;
        }

        if (binderApi != null) {
            // If binderApi is null, neither callback method is ever invoked.
            binderApi.loadBindersInRange(startTime, endTime, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> result) {
                    Log.i(TAG, "getList() success with size = {}", result.size());
                    // Copies the Collection into a List because toMeetList accepts only a List.
                    List<UserBinder> userBinderList = new ArrayList<UserBinder>(result);
                    callback.onCompleted(toMeetList(userBinderList));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "getList() failed with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
                    // The message is derived from the converted SDK code, while the reported code
                    // comes from mapping the raw errorCode.
                    String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(ErrorCodeUtils.convertToSDKErrorCode(errorCode));
                    callback.onError(MepClientInternal.mapMepErrorCode(errorCode), sdkErrMsg);
                }
            });
        }
    }

    /**
     * To start a meet from the chat
     *
     * @param topic    the meet topic
     * @param chat     the associated chat object
     * @param callback The callback to notify the result.
     */
    @Override
    public void startMeetWithTopic(String topic, Chat chat, ApiCallback<MeetSession> callback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, originalChat = {}, apiCallback = {}", topic, chat, callback);
        // A null chat becomes a null chatId, which startNormalMeetWithTopic later turns into an
        // empty string.
        String chatId = (chat == null) ? null : chat.getId();
        // Empty orgId and uniqueId keep this overload on the normal meet path, since
        // startMeetWithTopicInternal only takes the audio-call branch when UrlUtils.isBlank
        // rejects the uniqueId.
        startMeetWithTopicInternal(topic, chatId, "", "", callback);
    }

    /**
     * To start a meet with new topic
     *
     * @param topic    the meet topic
     * @param callback The callback to notify the result.
     */
    @Override
    public void startMeetWithTopic(String topic, @NonNull ApiCallback<MeetSession> callback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, apiCallback = {}", topic, callback);
        String chatId = null;
        // No chat is attached, so the meet starts without a chat binder.
        startMeetWithTopicInternal(topic, chatId, "", "", callback);
    }

    /**
     * To start a meet
     *
     * @param topic    the meet topic
     * @param orgId    the corporate ID to find the user by
     * @param uniqueId the unique id to find the user
     * @param callback The callback to notify the result.
     */
    @Override
    public void startMeetWithTopic(String topic, String orgId, String uniqueId,
                                   ApiCallback<MeetSession> callback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, orgId = {}, uniqueId = {}, apiCallback = {}",
                topic, orgId, uniqueId, callback);
        String chatId = null;
        // With a non-blank uniqueId this starts an audio call to that user; a blank orgId later
        // falls back to the caller's own org.
        startMeetWithTopicInternal(topic, chatId, orgId, uniqueId, callback);
    }

    /**
     * To start a meet with the given chat id.
     *
     * @param topic    the meet topic
     * @param chat     the corresponded chat object
     * @param orgId    the corporate ID to find the user by
     * @param uniqueId the unique id to find the user
     * @param callback The callback to notify the result.
     */
    @Override
    public void startMeetWithTopic(String topic, Chat chat, String orgId,
                                   String uniqueId, ApiCallback<MeetSession> callback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, Chat = {}, orgId = {}, uniqueId = {}, apiCallback = {}",
                topic, chat, orgId, uniqueId, callback);
        String chatId = (chat == null) ? null : chat.getId();
        // Combines both inputs: the chatId supplies a call request binder when the audio-call
        // branch is taken.
        startMeetWithTopicInternal(topic, chatId, orgId, uniqueId, callback);
    }

    /**
     * To start a meet with the given meet ID
     *
     * @param meetID   the ID of a scheduled meet.
     * @param callback The callback to notify the result.
     */
    @Override
    public void startMeetWithMeetID(String meetID, @NonNull ApiCallback<MeetSession> callback) {
        Log.i(TAG, "startMeetWithMeetID() called with: meetID = {}, apiCallback = {}", meetID, callback);

        // Refuses to start while any meet is live and reports the fixed code 8 directly, without
        // mapMepErrorCode.
        if (isMeetInProgress()) {
            // another meet in progress
            Log.e(TAG, "startMeetWithMeetID: another meet in progress");
            int errorCode = 8;
            callback.onError(errorCode, ErrorCodeUtils.convertToSDKErrorMessage(errorCode));
            return;
        }

        // Resolves the meet ID to its binder first, because LiveMeetManager starts a scheduled
        // meet from a binder, not from an ID.
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                LiveMeetManager.getInstance().startMeetFromBinder(binder, null, new LiveMeetManager.MeetStartListener() {
                    @Override
                    public void onMeetStarted(String meetId) {
                        // The session wraps the queried binder, not anything fetched after the
                        // start, so it reflects the binder's state at query time.
                        MeetSession meetSession = new MeetSessionImpl(binder);
                        callback.onCompleted(meetSession);
                    }

                    @Override
                    public void onMeetStartFailed(int errCode, String errMsg) {
                        Log.e(TAG, "startMeetWithMeetID: onMeetStartFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        // Failure handling is shared by all callbacks: convert to the SDK code,
                        // derive its message, then report the mapped code.
                        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                        String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "startMeetWithMeetID: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
            }
        });
    }


    /**
     * To join a meet after knowing the meet ID and a password if one.
     *
     * @param meetID   the meet ID
     * @param password the password
     * @param callback The callback to notify the result.
     */
    @Override
    public void joinMeet(String meetID, String password, ApiCallback<MeetSession> callback) {
        Log.i(TAG, "joinMeet() called with: meetID = {}, apiCallback = {}", meetID, callback);

        // Same in-progress guard as startMeetWithMeetID, again reporting code 8 unmapped.
        if (isMeetInProgress()) {
            // another meet in progress
            Log.e(TAG, "joinMeet: another meet in progress");
            int errorCode = 8;
            callback.onError(errorCode, ErrorCodeUtils.convertToSDKErrorMessage(errorCode));
            return;
        }
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {

            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i(TAG, "queryMeetByMeetId: completed");
                // Only a non-null binder marked as a UC meet takes the audio path; a null binder
                // falls through to the normal join.
                if(userBinder != null && userBinder.isUCMeet()){ // Audio call meet
                    joinAudioCall(userBinder, callback);
                }
                else {
                    joinNormalMeet(meetID,password,callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // A failed lookup is not reported to the caller; the join is still attempted as a
                // normal meet, which then produces its own success or error.
                joinNormalMeet(meetID, password, callback);
            }
        });
    }

    /**
     * To join a meet with the given meet ID.
     *
     * @param meetID   the meet ID
     * @param callback The callback to notify the result.
     */
    @Override
    public void joinMeet(String meetID, @NonNull ApiCallback<MeetSession> callback) {
        // Delegates with a null password.
        joinMeet(meetID, null, callback);
    }

    /**
     * Join Audio Only Call Meet
     */
    private void joinAudioCall(UserBinder meetBinder, ApiCallback<MeetSession> callback) {
        Log.i(TAG, "joinAudioCall: meetBinder={}", meetBinder);
        // Joining an audio call needs a Meet wrapper around the binder rather than the raw binder.
        final MeetImpl meet = new MeetImpl(meetBinder);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                // Stores the call session in CallSessionManager before the caller's callback runs,
                // so the manager already holds it when the caller reacts.
                CallSessionManager.getInstance().setCallSession(callSession);
                if (callback != null)
                    callback.onCompleted(callSession.getMeetSession());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The callback may be null here; both branches check before calling it.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                if (callback != null)
                    callback.onError(MepClientInternal.mapMepErrorCode(errorCode), sdkErrMsg);
            }
        });
    }

    /**
     * Joins by meet ID and password through LiveMeetManager; on success it builds the session via
     * makeMeetSession, and on failure it reports the mapped error.
     */
    private void joinNormalMeet(String meetID, String password, @NonNull ApiCallback<MeetSession> callback) {
        Log.i(TAG, "joinNormalMeet: meetId={}", meetID);
        LiveMeetManager.getInstance().joinMeetWithName(meetID, password, new LiveMeetManager.MeetJoinListener() {
            // Personal room status updates are ignored on this path.
            @Override
            public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus personalRoomStatus) {
            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinMeet: onMeetJoinFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
            }

            @Override
            public void onMeetJoined(String meetID) {
                Log.i(TAG, "joinMeet() success with meetID = {}", meetID);
                // The session is built from the ID reported by the join, which may differ in form
                // from the ID the caller passed.
                makeMeetSession(meetID, callback);
            }
        });
    }

    /**
     * Builds a MeetSession for a meet that is already live by fetching its binder; shared by the
     * normal start and join paths after LiveMeetManager reports success.
     */
    private void makeMeetSession(final String meetID, @NonNull final ApiCallback<MeetSession> callback) {
        // Reports code 8 if the meet is no longer in progress by the time the start or join has
        // succeeded, so no session is built for a meet that has ended.
        if (!isMeetInProgress()) {
            // No meet in progress
            int errorCode = 8;
            callback.onError(errorCode, ErrorCodeUtils.convertToSDKErrorMessage(errorCode));
            return;
        }

        // Fetches a fresh binder for the meet ID, passing an empty second argument, instead of
        // reusing any earlier query result.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(meetID, "", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i(TAG, "makeMeetSession success with meetId = {}", userBinder.getMeetId());
                MeetSession meetSession = new MeetSessionImpl(userBinder);
                callback.onCompleted(meetSession);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "makeMeetSession onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
            }
        });
    }

    /**
     * Delete a meet
     *
     * @param meet     the meet object to be deleted
     * @param callback The callback to notify the delete result.
     */
    @Override
    public void deleteMeet(Meet meet, @NonNull final ApiCallback<Void> callback) {
        // meet must be non-null and must be a MeetImpl, otherwise getID or the cast throws before
        // anything is sent.
        Log.i(TAG, "deleteMeet() called with meetId = {}", meet.getID());
        if (binderApi != null) {
            UserBinder userBinder = ((MeetImpl) meet).getUserBinder();
            // The operation runs through refreshBinder on the meet's binder; on success the
            // callback gets null because the result type is Void.
            binderApi.refreshBinder(userBinder, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    Log.i(TAG, "deleteMeet success");
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteMeet Failed called with: errCode = {}, errMsg = {}", errCode, errMsg);
                    errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
                }
            });
        }


    }

    /**
     * Looks up the meet's binder by ID, archives it through binderApi, and returns a new MeetImpl
     * around the binder from the lookup.
     */
    @Override
    public void acceptMeet(String meetID, @NonNull final ApiCallback<Meet> callback) {
        Log.i(TAG, "acceptMeet() called with meetId = {}, callback = {}", meetID, callback);
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                binderApi.archiveBinder(userBinder, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "acceptMeet() success.");
                        // The returned Meet wraps the binder from the lookup, not a binder
                        // reloaded after archiving.
                        callback.onCompleted(new MeetImpl(userBinder));
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "acceptMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                        String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "acceptMeet: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
            }
        });
    }

    /**
     * Looks up the meet's binder by ID and leaves it through binderApi, reporting null on success.
     */
    @Override
    public void declineMeet(String meetID, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "declineMeet() called with meetId = {}, callback = {}", meetID, callback);
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                // Errors from the lookup and from leaveBinder are converted and reported the same
                // way.
                binderApi.leaveBinder(userBinder, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "declineMeet() success.");
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "declineMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                        String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "declineMeet: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
            }
        });
    }

    /**
     * Thin wrapper over the static LiveMeetManager state, which all start and join guards rely on.
     */
    private boolean isMeetInProgress() {
        return LiveMeetManager.isMeetInProgress();
    }

    /**
     * Starts an audio-only call to user, attaching a call request only when chatId resolves to a
     * known binder.
     */
    private void startAudioCall(final String topic, User user, String chatId, ApiCallback<MeetSession> callback) {
        CallLauncher.CallRequest req = null;
        // A blank chatId or one with no local binder leaves req null, so the call starts with no
        // chat attached.
        if (!UrlUtils.isBlank(chatId)) {
            UserBinder ub = UserBinderUtils.getUserBinder(chatId);
            if (ub != null) {
                req = new CallLauncher.CallRequest();
                req.binder = ub;
            }
        }

        LiveMeetManager.getInstance().startAudioCall(topic, user, req, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                Log.e(TAG, "startAudioCall: completed");
                // As in joinAudioCall, the session is registered with CallSessionManager before
                // the caller is notified.
                CallSessionManager.getInstance().setCallSession(callSession);
                if (callback != null)
                    callback.onCompleted(callSession.getMeetSession());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "startAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                if (callback != null)
                    callback.onError(MepClientInternal.mapMepErrorCode(errorCode), sdkErrMsg);
            }
        });
    }

    /**
     * Starts a regular meet through LiveMeetManager with three fixed false options, then builds
     * the session from the new meet ID.
     */
    private void startNormalMeetWithTopic(final String topic, final String chatId,
                                          final ApiCallback<MeetSession> callback) {
        // A null chatId is passed as an empty string.
        LiveMeetManager.getInstance().startMeetWithOptions(topic, null, (chatId == null ? "" : chatId),
                false, false, false, new LiveMeetManager.MeetStartListener() {
                    @Override
                    public void onMeetStarted(String meetId) {
                        Log.i(TAG, "startMeetWithTopic: startMeet success with meetId = {}", meetId);
                        // Building the session fetches the binder for the new meet and again
                        // checks that a meet is in progress.
                        makeMeetSession(meetId, callback);
                    }

                    @Override
                    public void onMeetStartFailed(int errCode, String errMsg) {
                        Log.e(TAG, "startMeetWithTopic: onMeetStartFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                        String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        callback.onError(MepClientInternal.mapMepErrorCode(errCode), sdkErrMsg);
                    }
                });
    }

    /**
     * Shared path for every startMeetWithTopic overload: refuse while a meet is live, then choose
     * the audio call for a non-blank uniqueId or the normal meet otherwise.
     */
    private void startMeetWithTopicInternal(final String topic, final String chatId, final String orgId, final String uniqueId,
                                            final ApiCallback<MeetSession> callback) {
        Log.i(TAG, "startMeetWithTopic() called with: topic = {}, apiCallback = {}", topic, callback);

        if (isMeetInProgress()) {
            // another meet in progress
            Log.e(TAG, "startMeetWithTopic: another meet in progress");
            // Unlike startMeetWithMeetID and joinMeet, this guard passes code 8 through
            // mapMepErrorCode before reporting it.
            int errorCode = 8;
            String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
            callback.onError(MepClientInternal.mapMepErrorCode(errorCode), sdkErrMsg);

            return;
        }


        // A non-blank uniqueId means a one-to-one audio call; the contact is looked up in orgId,
        // or in the caller's own org when orgId is blank.
        if (!UrlUtils.isBlank(uniqueId)) {
            ChatClientImpl.getInstance().getContactWithUniqueId(uniqueId,
                    UrlUtils.isBlank(orgId) ? ChatClient.getMyProfile().getOrgId() : orgId, new ApiCallback<User>() {
                @Override
                public void onCompleted(User user) {
                    // An unknown contact does not stop the call: a placeholder EmailUser is built
                    // from the same org and uniqueId.
                    if (user == null) {
                        String corporateId = UrlUtils.isBlank(orgId) ? ChatClient.getMyProfile().getOrgId() : orgId;

                        EmailUser emailUser = new EmailUser(corporateId, uniqueId);
                        user = new UserImpl(emailUser);
                    }

                    startAudioCall(topic, user, chatId, callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "startMeetWithTopic: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    // A lookup error is handled like a null result, so the audio call still starts
                    // with an EmailUser built from org and uniqueId.
                    String corporateId = UrlUtils.isBlank(orgId) ? ChatClient.getMyProfile().getOrgId() : orgId;

                    EmailUser emailUser = new EmailUser(corporateId, uniqueId);
                    startAudioCall(topic, new UserImpl(emailUser), chatId, callback);
                }
            });
        } else {
            // Without a uniqueId there is no callee, so a normal meet is started, optionally tied
            // to chatId.
            startNormalMeetWithTopic(topic, chatId, callback);
        }
    }
}
