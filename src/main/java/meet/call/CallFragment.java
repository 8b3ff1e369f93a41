/*
 * Drives the screen for a one-to-one call, reading the shared call session from CallSessionManager
 * to learn the meet, the peer and whether the call is connected. onCreate resolves the meet, the
 * peer and the presenter, and onViewCreated picks either the full meet control fragment or the
 * compact call view. onResume seeds the connect time and posts a delayed message, and onCallReady
 * redraws the elapsed time and posts it again each second. handleCallState turns each CallState
 * into status text, ringback control and a delayed finish, and delegates states it does not handle
 * to the superclass.
 */
package meet.call;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetPresenter;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

import galdaza.MeetFeatureConfig;
import core.AppContext;
import app.util.FragmentUtils;

public class CallFragment extends AbsMeetFragment {

    private static final String TAG = CallFragment.class.getSimpleName();

    private final static String ARG_PEER_USER = "call_peer_user";

    private Meet meet;

    /**
     * Returns null when the fragment was created without arguments; otherwise returns the
     * parcelable stored under ARG_PEER_USER, which may also be null.
     */
    private User getPeerUser() {
      if (getArguments() == null) {
          return null;
        }
      return super.getArguments().getParcelable(ARG_PEER_USER);
    }

    /**
     * True only when a shared session exists and its state is exactly CONNECTED, so a stale
     * callConnectTime alone never shows a duration.
     */
    private boolean isCallConnected() {
        CallSession callSession = CallSessionManager.getInstance().getCallSession();
        return callSession != null && callSession.getCallState() == CallState.CONNECTED;
    }

    @Override
    protected void closeMeetScreen() {
        // While a call is still live the screen stays open; it exits only once LiveMeetManager
        // reports no call.
        if (!LiveMeetManager.getInstance().isInCall()) {
            super.exitMeetScreen();
        }
    }

    @Override
    protected void onCallReady() {
        // With the control view the duration replaces the status text; without it the duration
        // goes into hintText, which is hidden until the call connects.
        if (hasMeetControlView()) {
            if (callConnectTime > 0 && isCallConnected()) {
                // For example, a connect time 65,000 ms ago gives 65 seconds, which
                // formatElapsedTime renders as "01:05".
                long duration = System.currentTimeMillis() - callConnectTime;
                callDurationText.setText(DateUtils.formatElapsedTime(duration / 1000));
                callDurationText.setVisibility(View.VISIBLE);
                callStatusText.setVisibility(View.GONE);
            } else {
                callDurationText.setVisibility(View.GONE);
                callStatusText.setVisibility(View.VISIBLE);
            }
        } else if (hintText != null) {
            if (callConnectTime > 0 && isCallConnected()) {
                long duration = System.currentTimeMillis() - callConnectTime;
                hintText.setText(DateUtils.formatElapsedTime(duration / 1000));
                hintText.setVisibility(View.VISIBLE);
            } else {
                hintText.setVisibility(View.GONE);
            }
        }

        // Refresh the elapsed time again in one second.
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    protected void handleCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);

        // Nothing is drawn before the fragment has an activity and a control view, which also
        // keeps the later callStatusText use from running too early.
        if (getActivityContext() == null || !hasMeetControlView()) {
            return;
        }

        // Only the meet host hears ringback and sees the failure dialog; a missing meet or host
        // counts as not host.
        boolean isHost = meet != null && meet.getHost() != null && meet.getHost().isMyself();
        boolean isConnected = (state == CallState.CONNECTED);
        // A null state skips the switch and is handled only by the host branch below, which shows
        // the calling text and starts ringback.
        if (state != null) {
            if (callStatusText != null) {
                callStatusText.setVisibility(View.VISIBLE);
            }

            // CONNECTED is not listed here, so it reaches the default branch and the superclass,
            // while the host block below stops ringback for it.
            switch (state) {
                case INITIALIZED:
                    break;

                case FAILED:
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.Call_failed);
                    }
                    // The host must dismiss a dialog before the screen closes with no delay;
                    // everyone else sees the failure text for two seconds first.
                    if (isHost) {
                        MXAlertDialog.showMessage(AppContext.getContext(), AppContext.getString(R.string.Unable_to_make_the_call_Please_try_again_later), new MXAlertDialog.OnButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                finishWithResult(0, 0L);
                            }
                        });
                    } else {
                        finishWithResult(0, 2000L);
                    }
                    break;

                case CANCELED:
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.UC_Call_canceled);
                    }
                    finishWithResult(0, 2000L);
                    break;

                case DECLINED:
                    // Clearing the connect time hides the elapsed duration; a declined call leaves
                    // the screen open and does not finish it.
                    callConnectTime = 0;
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.Call_declined);
                    }
                    break;

                case NO_ANSWER:
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.No_Response);
                    }

                    // When files remain to be saved and the feature is forced on, ringback stops
                    // but the screen stays open instead of finishing.
                    if (LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isForcedOn()) {
                        releaseRingback();
                        break;
                    }

                    finishWithResult(0, 2000L);
                    break;

                case ENDED:
                    callConnectTime = 0;
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.UC_Call_ended);
                    }
                    finishWithResult(0, 2000L);
                    break;

                default:
                    super.handleCallState(state);
                    break;
            }
        }

        if (isHost) {
            if (state == null) {
                callStatusText.setText(R.string.Calling_);
                startRingback();
            }
            if (isConnected) {
                releaseRingback();
                hideCoBrowsingNotice();
            }
        }
    }

    @Override
    public void showMeetControlFragment() {
        super.showMeetControlFragment();
        // Ringback stops whenever the full control fragment takes over the screen.
        releaseRingback();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves presenter null, which is why onViewCreated checks it before
        // attaching.
        if (!AppContext.isInitialized()) {
            return;
        }

        CallSession callSession = CallSessionManager.getInstance().getCallSession();
        if (callSession != null) {
            meet = callSession.getMeet();
            // The session's peer is preferred; the user passed in the arguments is used only when
            // the session has none.
            this.currentUser = callSession.getPeer();
            if (this.currentUser == null) {
                this.currentUser = getPeerUser();
            }
        }

        (this.presenter = new MeetPresenter(callSession)).setData(null);
    }

    @Override
    public void onResume() {
        // The elapsed-time refresh starts only when onCreate found a meet; the connect time comes
        // from the live session's start time.
        if (uiHandler != null && meet != null) {
            callConnectTime = LiveMeetManager.getInstance().getSessionStartTime();
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        // Because && binds tighter than ||, this reads as "more than two participants, or not in a
        // call", and either case shows the full control fragment.
        if (participants != null && participants.size() > 2 || !LiveMeetManager.getInstance().isInCall()) {
            super.showMeetControlFragment();
        } else if (FragmentUtils.findFragmentById(getRetainedChildFragmentManager(), R.id.meet_control_container) == null) {
            setupCallView();
        }
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
