/*
 * Edits a meet's topic or agenda in two asynchronous steps. First the meet's binder is loaded
 * through the binder interactor. Once that load succeeds, the user-meets interactor copies the
 * meet's user binder with the one changed field, and the caller receives a new meet built from the
 * returned binder. Both interactors are made once per instance by the shared factory, are called
 * again inside the load callbacks, and are released together by cleanup. Errors from either step
 * reach the caller only after being mapped to SDK error codes and messages.
 */
package com.belrazo.sdk.meet.impl;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;
import com.belrazo.util.Log;

import app.callback.BinderApi;
import app.callback.BinderApi2;
import app.callback.Callback;

public class MeetDetailImpl implements MeetDetail {

    private static final String TAG = "MeetDetailImpl";
    /**
     * Every update casts this to MeetImpl, so only a MeetImpl (as returned by
     * MeetImpl.getMeetDetail) works here; any other Meet implementation causes a
     * ClassCastException on the first update.
     */
    private final Meet meet;

    private final BinderApi userMeetsInteractor;
    private final BinderApi2 binderInteractor;

    public MeetDetailImpl(Meet meet) {
        this.meet = meet;
        this.userMeetsInteractor = InteractorFactory.getInstance().makeUserMeetsInteractor();
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
    }

    @Override
    public void cleanup() {
        // Each interactor is released only if the factory produced one.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }

        if (userMeetsInteractor != null) {
            userMeetsInteractor.cleanup();
        }
    }

    @Override
    public void updateMeetAgenda(String agenda, @NonNull final ApiCallback<Meet> callback) {
        Log.i(TAG, "updateMeetAgenda() called with: meetID = {}, new agenda = {}, apiCallback = {}", meet.getID(), agenda, callback);
        // The copy is attempted only after the binder with this id has loaded; if the load fails,
        // the callback gets a mapped error and no copy is made.
        UserBinderUtils.loadBinder(binderInteractor, ((MeetImpl) meet).getUserBinder().getBinderId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(TAG, "updateMeetAgenda() loadBinder() success!");
                if (userMeetsInteractor != null) {
                    // Compared with updateMeetTopic, only the sixth argument carries the new value
                    // (agenda) and the second is null. The other arguments are passed the same way
                    // in both methods: zero times, the binder interactor's connection state, and
                    // the meet's password, private and waiting-room flags.
                    userMeetsInteractor.copyBinder(((MeetImpl) meet).getUserBinder(), null,
                            0L, 0L, null, agenda, binderInteractor.isConnected(), null, null, null, ((MeetImpl) meet).isPasswordMeet(), ((MeetImpl) meet).isPrivateMeet(), ((MeetImpl) meet).isWaitingRoomEnabled(),
                            new Callback<UserBinder>() {
                                @Override
                                public void onCompleted(UserBinder binder) {
                                    Log.i(TAG, "updateMeetAgenda() success!");
                                    // The result is a fresh MeetImpl built from the returned
                                    // binder; the meet held by this detail keeps its old agenda.
                                    callback.onCompleted(new MeetImpl(binder));
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "updateMeetAgenda() failed with errorCode = {}, error message = {}", errorCode, errorMessage);

                                    // The raw code is mapped to an SDK id first, and the message
                                    // is derived from that id, so the server's errorMessage only
                                    // reaches the log.
                                    int errorId = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                    String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorId);
                                    callback.onError(errorId, sdkErrorMsg);
                                }
                            });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateMeetAgenda() loadBinder() failed, errorCode={}, message={}", errorCode, message);

                // A load failure is mapped the same way, code first and then a message from the
                // mapped id, so callers see one error scheme for both steps.
                int errorId = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorId);
                callback.onError(errorId, errorMsg);
            }
        });
    }

    @Override
    public void updateMeetTopic(String topic, @NonNull final ApiCallback<Meet> callback) {
        Log.i(TAG, "updateMeetTopic() called with: meetID = {}, new topic = {}, apiCallback = {}", meet.getID(), topic, callback);
        UserBinderUtils.loadBinder(binderInteractor, ((MeetImpl) meet).getUserBinder().getBinderId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(TAG, "updateMeetTopic() loadBinder() success!");
                if (userMeetsInteractor != null) {
                    // Here only the second argument carries the new value (topic), while the
                    // agenda slot is null; all the remaining arguments match updateMeetAgenda.
                    userMeetsInteractor.copyBinder(((MeetImpl) meet).getUserBinder(), topic,
                            0L, 0L, null, null, binderInteractor.isConnected(), null, null, null, ((MeetImpl) meet).isPasswordMeet(), ((MeetImpl) meet).isPrivateMeet(), ((MeetImpl) meet).isWaitingRoomEnabled(),
                            new Callback<UserBinder>() {
                                @Override
                                public void onCompleted(UserBinder binder) {
                                    Log.i(TAG, "updateMeetTopic() success!");
                                    // As with the agenda update, the caller gets a new MeetImpl;
                                    // this detail's meet still reports the old topic.
                                    callback.onCompleted(new MeetImpl(binder));
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "updateMeetTopic() failed with errorCode = {}, error message = {}", errorCode, errorMessage);
                                    int errorId = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                    String sdkErrorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorId);
                                    callback.onError(errorId, sdkErrorMsg);
                                }
                            });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateMeetTopic() loadBinder() failed, errorCode={}, message={}", errorCode, message);

                int errorId = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorId);
                callback.onError(errorId, errorMsg);
            }
        });
    }
}
