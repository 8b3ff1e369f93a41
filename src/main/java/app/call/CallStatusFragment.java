/*
 * Shows call status and duration for a one-to-one call on top of a shared meet fragment base.
 * onCreate resolves the call from the arguments or from the session held by CallManager, and
 * builds a MeetPresenter on that session. onViewCreated picks the call or meet layout and then
 * attaches the presenter. handleCallState turns each state into status text, end-call and finish
 * steps, ringback control for outgoing calls, and keypad visibility. onResume and onCallReady post
 * delayed uiHandler messages one second ahead to keep the duration text refreshing.
 */
package app.call;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import androidx.annotation.Nullable;

import app.util.FragmentUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetPresenter;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallClientType;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

import core.AppContext;

public class CallStatusFragment extends AbsMeetFragment {
    private static final String TAG14 = CallStatusFragment.class.getSimpleName();

    private Call call;
    private String peerNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, the host is finished and onCreate returns early, leaving call and
        // presenter unset; later methods check presenter for null.
        if (!AppContext.isLoggedIn() && !getHostActivity().isFinishing()) {
            getHostActivity().finish();
            return;
        }
        // Both values are null when the fragment has no arguments.
        call = getCallFromArguments();
        peerNumber = getPeerNumberFromArguments();
        Log.i(TAG14, "onCreate: mCall={}", call);

        CallSession callSession = CallManager.getInstance().getCallSession();
        // The session's call is used only when the argument is missing and the session is a
        // CallSessionImpl. Otherwise call stays null, which isOutgoingCall treats as outgoing.
        if (call == null && callSession instanceof CallSessionImpl) {
            call = ((CallSessionImpl) callSession).getCall();
        }

        // The presenter wraps whatever session CallManager holds, even null, and its data is set
        // to null rather than the call.
        presenter = new MeetPresenter(callSession);

        presenter.setData(null);
    }

    private Call getCallFromArguments() {
        if(getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("call_item");
    }

    private String getPeerNumberFromArguments() {
        if(getArguments() == null) {
            return null;
        }
        return getArguments().getString("call_peer_number");
    }

    @Override
    protected void closeMeetScreen() {
        // The activity finishes only when LiveMeetManager reports no call in progress, so a call
        // still running keeps the screen.
        if (!LiveMeetManager.getInstance().isInCall()) {
            super.finishActivity();
        }
    }

    @Override
    protected void handleCallState(final CallState status) {
        Log.i(TAG14, "updateCallState: state={}", status);
        // A null status skips the switch but still runs the ringback and keypad steps below, for
        // example releasing ringback and hiding the keypad.
        if (status != null) {
            if (callStatusText != null) {
                callStatusText.setVisibility(View.VISIBLE);
            }
            switch (status) {
                case INITIALIZED:
                    break;
                case RINGING:
                    // The RINGING, DECLINED, CANCELED and NO_ANSWER texts appear only for outgoing
                    // calls, while FAILED and ENDED set text for both directions.
                    if (callStatusText != null && isOutgoingCall()) {
                        callStatusText.setText(R.string.Ringing);
                    }
                    break;
                case DECLINED:
                    if (callStatusText != null && isOutgoingCall()) {
                        callStatusText.setText(R.string.Call_busy);
                    }
                    // The call is ended here only when a call object exists and is outgoing. A
                    // null call counts as outgoing for the text above but never reaches endCall.
                    if (call != null && call.isOutgoing()) {
                        if (presenter != null) {
                            presenter.endCall();
                        }
                    }
                    // End states call finishWithResult with 2000L. The exception is an outgoing failure,
                    // which waits for the alert's positive click and then passes 0L.
                    finishWithResult(0, 2000L);
                    break;
                case CANCELED:
                    if (callStatusText != null && isOutgoingCall()) {
                        callStatusText.setText(R.string.UC_Call_canceled);
                    }
                    finishWithResult(0, 2000L);
                    break;
                case FAILED:
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.Call_failed);
                    }
                    // An outgoing failure shows an alert on the current activity and finishes only
                    // after its positive button is pressed; an incoming failure finishes after
                    // 2000 ms.
                    if (isOutgoingCall()) {
                        MXAlertDialog.show(AppContext.getCurrentActivity(),
                                AppContext.getString(R.string.Unable_to_make_the_call_Please_try_again_later), new MXAlertDialog.Callback() {
                                    @Override
                                    public void onPositiveClick() {
                                    finishWithResult(0, 0L);
                                    }
                                });
                    } else {
                        finishWithResult(0, 2000L);
                    }
                    break;
                case ENDED:
                    if (callStatusText != null) {
                        callStatusText.setText(R.string.UC_Call_ended);
                    }
                    // End call
                    if (call != null && call.getPeerClientType() == CallClientType.PHONE
                            && !resumed) {
                        if (presenter != null) {
                            presenter.endCall();
                        }
                    }
                    finishWithResult(0, 2000L);
                    break;
                case NO_ANSWER:
                    if (callStatusText != null && isOutgoingCall()) {
                        callStatusText.setText(R.string.No_Response);
                    }
                    finishWithResult(0, 2000L);
                    break;
                default:
                    // States not listed, such as CONNECTED, are left to the base class.
                    super.handleCallState(status);
                    break;
            }
        }
        // For outgoing calls, RINGING starts ringback and any other status, including null,
        // releases it, so ringback stops on the first non-ringing update.
        if (isOutgoingCall()) {
            if (status == CallState.RINGING) {
                startRingback();
            } else {
                releaseRingback();
            }
        }

        boolean isConnected = status == CallState.CONNECTED;
        if (call != null) {
            CallClientType peerClientType = call.getPeerClientType();
            if (peerClientType == CallClientType.UC) {
            }
        }

        // The keypad is shown and enabled only while the status is CONNECTED and hidden for every
        // other status.
        if (keypadButton != null) {
            keypadButton.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            keypadButton.setEnabled(isConnected);
        }
    }

    @Override
    public void onResume() {
        // When the screen comes back during a connected call, the connect time is taken from the
        // call's start time and a message is posted 1000 ms ahead, before the base onResume runs.
        if (uiHandler != null) {
            if (call != null && call.getState() == CallState.CONNECTED) {
                callConnectTime = call.getStartTime();
                Message msg = uiHandler.obtainMessage(1004,
                        1004, 0);
                uiHandler.sendMessageDelayed(msg, 1 * 1000);
            }
        }
        super.onResume();
    }

    @Override
    protected void onCallReady() {
        // With no call, this returns before reposting, so the one-second message chain stops here.
        if (call == null) {
            Log.w(TAG14, "updateCallDuration: no call object");
            return;
        }

        // The duration is the elapsed milliseconds divided by 1000; for example, 75000 ms gives 75
        // seconds, which formatElapsedTime shows as 01:15. Until a connect time exists, the status
        // text shows instead.
        if (callConnectTime > 0 && call.getState() == CallState.CONNECTED) {

            if (callDurationText != null) {
                callDurationText
                        .setText(DateUtils
                                .formatElapsedTime((System.currentTimeMillis() -
                                        callConnectTime) / 1000));
                callDurationText.setVisibility(View.VISIBLE);
            }
            if (callStatusText != null) {
                callStatusText.setVisibility(View.GONE);
            }
        } else {
            if (callDurationText != null) {
                callDurationText.setVisibility(View.GONE);
            }
            if (callStatusText != null) {
                callStatusText.setVisibility(View.VISIBLE);
            }
        }

        // Reposting the same message one second ahead on every call keeps the refresh going while
        // a call object exists.
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(1004,
                    1004, 0);
            uiHandler.sendMessageDelayed(msg, 1 * 1000);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        // With no participant list or at most two participants during a call, the one-to-one call
        // layout with an enabled keypad is set up, unless a fragment already fills the control
        // container. Otherwise the meet control fragment is shown.
        if ((participants == null || participants.size() <= 2) && LiveMeetManager.getInstance().isInCall()) {
            if (FragmentUtils.findFragmentById(getRetainedChildFragmentManager(), R.id.meet_control_container) == null) {
                setupCallView();
                keypadButton.setVisibility(View.VISIBLE);
                keypadButton.setEnabled(true);
            }
        } else {
            super.showMeetControlFragment();
        }

        // Attaching last means presenter callbacks arrive after the layout above is in place.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private boolean isOutgoingCall() {
        // A null call counts as outgoing.
        return call == null || call.isOutgoing();
    }

    @Override
    public void onDigitEntered(String digits) {
        if (presenter != null) {
            // Entered digits are forwarded to the presenter as DTMF.
            presenter.sendDtmf(digits);
        }
    }

    @Override
    public void onDigitPressed(int resId, int event) {
    }

    @Override
    public void onAllKeysReleased() {
    }
}
