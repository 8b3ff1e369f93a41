/*
 * Full-screen incoming-call screen. onCreate reads the call from the intent, marks it as the last
 * ringing call in CallManager and cancels its notification. It then prepares a looping ringtone,
 * fills in the caller name and avatar, and wires a DefaultCallPresenter whose state updates close
 * the screen. Accept joins the call through LiveMeetManager and opens the meet call screen, while
 * reject goes through the presenter. The ringtone and the keep-screen-on flag follow onResume and
 * onPause, and onDestroy undoes the CallManager mark, the presenter and the player.
 */
package app.call;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AvatarImageLoader;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Activity that shows the incoming call
 */
public class CallRingingActivity extends AppCompatActivity implements View.OnClickListener, CallView {
    private static final String TAG = CallRingingActivity.class.getSimpleName();

    private Call call;
    private CallPresenter callPresenter;
    private MediaPlayer ringtonePlayer;
    private TextView callerNameView;
    private TextView statusView;
    private FancyButton rejectButton;
    private FancyButton acceptButton;
    private RoundedImageView avatarView;
    private TextView declineView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear over the lock screen, dismiss the keyguard and wake
        // the display when a call arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Touching outside does not close the screen, so only the buttons or a call state change
        // can end it.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_call_ringing);
        // The key matches the one createIntent writes; if the extra is absent, call is null and
        // the name, avatar and notification steps below are skipped.
        call = getIntent().getParcelableExtra("call_item");

        // Cleared again in onDestroy, so CallManager only points at this call while the screen
        // exists.
        CallManager.getInstance().setLastRingCall(call);

        cancelRingNotification();
        // The ringtone is only prepared and set to loop here; playback starts in onResume and
        // pauses in onPause.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        ringtonePlayer.setLooping(true);

        callerNameView = (TextView) findViewById(R.id.tv_caller_name);
        statusView = (TextView) findViewById(R.id.tv_status);
        rejectButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button);
        rejectButton.setOnClickListener(this);
        acceptButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button2);
        acceptButton.setOnClickListener(this);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        declineView = (TextView) findViewById(R.id.tv_decline);
        if (call != null) {
            String peerName = call.getPeerName();
            if (!TextUtils.isEmpty(peerName)) {
                callerNameView.setText(peerName);
            } else {
                callerNameView.setText(R.string.Unknown);
            }

            // The default avatar stays when the fetch fails, because onError only logs.
            avatarView.setImageResource(R.drawable.user_default_avatar);
            call.fetchPeerAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String id) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    AvatarImageLoader.loadDefaultAvatar(avatarView, id);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        // setData registers the presenter for call events before attachView sets the view. An
        // update arriving between the two calls finds no view and is dropped.
        callPresenter = new DefaultCallPresenter();
        callPresenter.setData(call);
        callPresenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // The view is detached before cleanup unregisters the presenter, and the player is nulled
        // after release so onPause and onResume skip it.
        CallManager.getInstance().setLastRingCall(null);
        if (callPresenter != null) {
            callPresenter.detachView();
            callPresenter.cleanup();
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes at once if the call already reached a finished state before the screen started,
        // for example when the caller hung up while it was opening.
        if (call != null) {
            CallState state = call.getState();
            Log.i(TAG, "onStart: state={}", state);
            if (state != null && state.isFinished()) {
                super.finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Letting the screen turn off and pausing the ringtone here mirror keepScreenOn and start
        // in onResume.
        allowScreenOff();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCallStateChanged(CallState status) {
        Log.i(TAG, "onCallStateChanged: status={}", status);
        // Any of these states closes the screen: the end states, plus CONNECTING and CONNECTED
        // once the call moves past ringing. Any other state keeps it open.
        if (status == CallState.ENDED
                || status == CallState.FAILED
                || status == CallState.CONNECTED
                || status == CallState.CONNECTING
                || status == CallState.DECLINED
                || status == CallState.NO_ANSWER
                || status == CallState.CANCELED) {
            super.finish();
        }
    }

    @Override
    public void dismiss() {
        super.finish();
    }

    @Override
    public void showError(String errMsg) {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    /**
     * The notification id is the call id narrowed to int, so it must equal the id the ring
     * notification was posted with.
     */
    private void cancelRingNotification() {
        if (call != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel((int) call.getId());
        }
    }

    /**
     * NEW_TASK lets callers without an activity context start the screen. The target class comes
     * from the navigator, and the call extra is left out when call is null.
     */
    public static Intent createIntent(Context context, Call call) {
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(17));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void acceptCall() {
        // A non-null result from the precondition check means the join is skipped; the screen
        // stays open and ringing.
        if (LiveMeetManager.getInstance().checkMeetPreconditions(null) != null) {
            return;
        }

        LiveMeetManager.getInstance().joinPBXCall(call, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                // The session is stored in CallManager before navigating, so the meet screen can
                // pick it up. On either outcome this screen then finishes.
                CallManager.getInstance().setCallSession(session);
                BinderNavigator.navigateToMeetCall(CallRingingActivity.this, call, null);
                CallRingingActivity.super.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                CallRingingActivity.super.finish();
            }
        });
    }

    /**
     * A successful reject only logs in the presenter, so the screen closes when a state update
     * arrives; a failed reject calls dismiss.
     */
    private void rejectCall() {
        if (callPresenter != null) {
            callPresenter.rejectCall();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialpad_floating_action_button2) {
            // accept the incoming call
            acceptCall();
        } else if (id == R.id.dialpad_floating_action_button) {
            // reject the incoming call
            rejectCall();
        }
    }
}
