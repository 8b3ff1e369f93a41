/*
 * Starts or joins the meet attached to a binder, choosing among several paths. It first checks for
 * a meet already in progress, then lets the meet navigator open the binder. If that fails, it
 * falls back to an audio call for UC meets, or to loading the account session by the meet's
 * session key. The asynchronous paths report results only through progress HUDs, alerts, logging
 * and navigation, so the boolean returned says only whether an attempt was made or refused.
 */
package meet.join;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import meet.call.CallSessionManager;

import app.deeplink.MeetUtils;

import app.meet.view.FloatingMeetManager;

import app.util.MeetNavigator;

import core.AppContext;

public class MeetJoiner {
    private static final String TAG = "a";

    private final Context context;
    private final UserBinder userBinder;

    public MeetJoiner(Context context, UserBinder userBinder) {
        this.context = context;
        this.userBinder = userBinder;
    }

    /**
     * Returns false when another meet is running, when this meet is already live, or when a system
     * phone call blocks audio; otherwise it returns true, including for a null binder.
     */
    public boolean startOrJoinCall() {
        if (userBinder != null) {
            // A meet whose session key matches the live one is brought back to full screen instead
            // of being started twice; any other session gets the unable-to-meet dialog.
            if (LiveMeetManager.isMeetInProgress()) {
                if (LiveMeetManager.isCurrentMeet(userBinder.getMeetSessionKey())) {
                    FloatingMeetManager.getInstance().switchToFullScreen();
                } else {
                    MeetUtils.showUnableToMeetDialog(true);
                }

                return false;
            }

            // If MeetNavigator opens the binder, the fallback paths below are skipped entirely.
            MeetUtils.startMeet(userBinder);
            boolean success = MeetNavigator.openMeetBinder(userBinder, AppContext.getContext());
            if (success){
                return true;
            } else {
                if (userBinder.isUCMeet()) {
                    // The microphone cannot be shared with an ongoing phone call, so the join is
                    // refused up front rather than left to fail inside joinAudioCall.
                    if (UiUtils.isInCall(AppContext.getContext())) {
                        Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.Unable_to_access_microphone), null);
                        return false;
                    }

                    // The progress HUD shown here is dismissed in both callbacks, so it never
                    // outlives the request.
                    ProgressHudManager.showProgress(context);
                    Meet meet = new MeetImpl(userBinder);
                    LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
                        @Override
                        public void onCompleted(CallSession callSession) {
                            Log.i(TAG, "joinAudioCall: completed");
                            ProgressHudManager.dismiss2();
                            // The session is registered with CallSessionManager before navigation,
                            // and the peer is wrapped from the binder's meet info and passed under
                            // the call_peer_user key.
                            CallSessionManager.getInstance().setCallSession(callSession);
                            Bundle args = new Bundle();
                            args.putParcelable("call_peer_user", new UserImpl(userBinder.getMeetInfo()));
                            BinderNavigator.navigateToMeet(context, meet, args);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                            ProgressHudManager.dismiss2();
                        }
                    });
                } else {
                    // Applies the same flags ScheduledMeetStarter uses when host video is off,
                    // before the session load begins.
                    LiveMeetManager.getInstance().applyMeetFlags(true, false);
                    // Success is only logged here; every failure is turned into one of three
                    // alerts by its error code.
                    MepClientInternal.loadAccountSession(userBinder.getMeetSessionKey(), new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.i(TAG, "joinMeet: success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "joinMeet: errorCode={}, errorMsg={}", errorCode, errorMsg);
                            // 106: the meet has ended; 4: the participant limit has been reached
                            if (errorCode == 106) {
                                MXAlertDialog.showAlertWithButton(context, AppContext.getString(R.string.Meet_ended),
                                        R.string.OK,
                                        null);
                            } else if (errorCode == 4) {
                                MXAlertDialog.showAlertWithButton(context,
                                        AppContext.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo),
                                        R.string.OK,
                                        null);
                            } else {
                                // Any code other than the two handled above gets a generic alert
                                // asking the user to check the meet ID.
                                MXAlertDialog.showAlertWithButton(context,
                                        AppContext.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again),
                                        R.string.OK,
                                        null);
                            }
                        }
                    });
                }
            }
        }

        // True here does not mean the join succeeded, because the callbacks above finish later.
        return true;
    }
}
