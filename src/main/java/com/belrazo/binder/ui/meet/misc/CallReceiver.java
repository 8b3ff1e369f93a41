/*
 * Pauses the live meeting's VoIP audio while a phone call is in progress and brings it back
 * afterwards. Answered incoming calls and started outgoing calls go through handleCallStarted,
 * which saves and leaves VoIP and suspends the speaker state. Ended and missed calls go through
 * handleCallEnded, which restores both. The static voipLeft flag links the two paths, so a restore
 * happens only after a matching leave, and neither path does anything when no LiveMeetManager
 * instance exists.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.base.PhoneStateReceiver;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends PhoneStateReceiver {
    private final static String TAG = CallReceiver.class.getSimpleName();
    /**
     * Static, so every receiver instance shares it; it is set only when VoIP was actually left.
     */
    private static boolean voipLeft = false;

    private void handleCallEnded() {
        Log.i(TAG, "callEnded: isVoipLeft={}", voipLeft);
        if (LiveMeetManager.getInstance() != null) {
            if (voipLeft == true) {
                // Cleared before restoring, so a second end or missed-call event does not restore
                // again.
                voipLeft = false;
                LiveMeetManager.logAudio("CallReceiver callEnded");
                LiveMeetManager.getInstance().restoreVoipFromPrefs();
                LiveMeetManager.getInstance().restoreSpeakerState();
            }
        }
    }

    private void handleCallStarted() {
        Log.i(TAG, "callStarted");
        if (LiveMeetManager.getInstance() != null ) {
            voipLeft = true;
            LiveMeetManager.logAudio("CallReceiver callStarted");
            LiveMeetManager.getInstance().saveAndLeaveVoip();
            LiveMeetManager.getInstance().suspendSpeakerState();
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.i(TAG, "onMissedCall");
        handleCallEnded();
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        handleCallStarted();
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        handleCallStarted();
    }
}
