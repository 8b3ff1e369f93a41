/*
 * Joins a live meet and reports the result through the ApiCallback given to the constructor. A
 * linked client joins by meet ID and token, and the SDK call reports the outcome directly.
 * Otherwise the task joins anonymously with a display name and password and translates join errors
 * into MeetErrorCode values. On an anonymous join's success it resets branding and fetches the
 * profile summary before opening the live meet screen.
 */
package app.chat;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import app.binder.model.Group2;
import app.branding.BrandingManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import com.belrazo.meetsdk.MeetError;
import core.AppContext;

import dalrarix.MeetErrorCode;

/**
 * meet join task, launch live meet session
 */

public class MeetJoinTask extends CallbackTask<MeetJoinTask.MeetJoinParams, Void> {
    /**
     * Receives every outcome; the inherited callback field is left null.
     */
    private ApiCallback<Void> callback2;

    /**
     * Plain holder for join input; the linked path reads only meetId and token, and the anonymous
     * path reads meetId, userName and password.
     */
    public static class MeetJoinParams {
        public String token;
        public String userName;
        public String meetId;
        public String password;
    }

    public MeetJoinTask(@NonNull ApiCallback<Void> callback) {
        super(null); //not need callback param to super
        this.callback2 = callback;
    }

    @Override
    public void execute(MeetJoinParams params) {
        if (MepClient.isLinked()) {
            // callback2 is handed straight to the SDK, so success and errors on this path come
            // from joinMeet2 with no mapping here.
            MepClient.joinMeet2(params.meetId, params.token, callback2);
        } else {
            LiveMeetManager.getInstance().joinSessionAsAnonymousForApp(params.meetId, params.userName, null, params.password, new LiveMeetManager.MeetJoinListener() {
                @Override
                public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus status) {
                    // Do nothing
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // 60020 is reported as MEPMeetEndedError and 60030 as
                    // MEPIncorrectMeetPasswordError, each with the enum's own message rather than
                    // errorMsg.
                    if (errorCode == 60020) {
                        if (callback2 != null) {
                            callback2.onError(MeetErrorCode.MEPMeetEndedError.getCode(), MeetErrorCode.MEPMeetEndedError.getMessage());
                        }
                    } else if (errorCode == 60030) {
                        if (callback2 != null) {
                            callback2.onError(MeetErrorCode.MEPIncorrectMeetPasswordError.getCode(), MeetErrorCode.MEPIncorrectMeetPasswordError.getMessage());
                        }
                    } else if (errorCode == 2085 ||
                            errorCode == 2082 ||
                            errorCode == 2083) {
                        // These three codes all become MEPPermissionError, but unlike the cases
                        // above the server's errorMsg is kept.
                        if (callback2 != null) {
                            callback2.onError(MeetErrorCode.MEPPermissionError.getCode(), errorMsg);
                        }
                    } else {
                        if (callback2 != null) {
                            // Any other code is wrapped by MeetErrorImpl.fromCode, converted to an
                            // SDK code and then mapped, while errorMsg passes through unchanged.
                            callback2.onError(MepClientInternal.mapMepErrorCode(ErrorCodeUtils.convertToSDKErrorCode(app.meet.error.MeetErrorImpl.fromCode(errorCode))), errorMsg);
                        }
                    }
                }

                @Override
                public void onMeetJoined(String meetId) {
                    Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", meetId);
                    BrandingManager.getInstance().reset();
                    // The summary result is not used: both branches open the live meet and report
                    // success, so a failed fetch only adds a log line and never fails the join.
                    ProfileInteractorImpl.getInstance().fetchSummary(null, new Callback<Group2>() {
                        @Override
                        public void onCompleted(Group2 group2) {
                            BinderNavigator.navigateToLiveMeet(AppContext.getContext(), null);
                            if (callback2 != null) {
                                callback2.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("LinkWithAccessToken", "fetchMockOrgId: errorCode={}, message={}", errorCode, message);
                            BinderNavigator.navigateToLiveMeet(AppContext.getContext(), null);
                            if (callback2 != null) {
                                callback2.onCompleted(null);
                            }
                        }
                    });
                }
            });
        }
    }
}
