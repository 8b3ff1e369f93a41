/*
 * Turns telephony broadcasts into call events by remembering the previous state between
 * broadcasts. onReceive either records the dialled number from an outgoing-call broadcast, or maps
 * the state extra to a TelephonyManager state and passes it to onCallStateChanged. That method
 * compares the new state with the last one and calls one of the empty protected hooks that
 * subclasses override. The state lives in static fields, so every instance shares it and it
 * outlives any single broadcast.
 */
package com.belrazo.binder.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

import java.util.Date;

/**
 * <p>
 * When a phone call ends, fires {@link #onIncomingCallEnded(Context, String, Date, Date)} or
 * {@link #onOutgoingCallEnded(Context, String, Date, Date)}.
 * </p>
 */
public abstract class PhoneStateReceiver extends BroadcastReceiver {

    private final static String TAG = PhoneStateReceiver.class.getSimpleName();

    /**
     * This starts at IDLE, so an IDLE broadcast with no call in progress is dropped as a repeat.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String phoneNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
            // This only stores the number and changes no state. The next OFFHOOK broadcast passes
            // it to onOutgoingCallStarted.
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        } else {
            String phonestate = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (phonestate != null) {
                // This local shadows the static phoneNumber and reaches that field only through
                // the RINGING branch.
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A state string that matches none of the three constants is treated as IDLE.
                int state = TelephonyManager.CALL_STATE_IDLE;

                if (phonestate.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;

                } else if (phonestate.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;

                } else if (phonestate.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }

                onCallStateChanged(context, state, phoneNumber);

            }

        }

    }

    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallAnswered(Context context, String number, Date start) {

    }

    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {

    }

    protected void onOutgoingCallStarted(Context context, String number, Date start) {

    }

    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {

    }

    protected void onMissedCall(Context context, String number, Date start) {

    }

    private void onCallStateChanged(Context context, int state, String number) {
        if (lastState == state) {
            // No change, debounce extras
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                phoneNumber = number;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK that does not follow RINGING means the user dialled. IDLE to OFFHOOK
                // starts an outgoing call, while RINGING to OFFHOOK is an answered incoming call.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, phoneNumber, callStartTime);
                } else {
                    // Passes the number stored at ringing.
                    onIncomingCallAnswered(context, phoneNumber, callStartTime);
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // Went to idle-  this is the end of a call.  What type depends on previous state(s)
                Log.i(TAG, "onCallStateChanged: lastState={}, isIncoming={}", lastState, isIncoming);
                // RINGING then IDLE is a missed call. RINGING, OFFHOOK, IDLE ends an incoming
                // call, and IDLE, OFFHOOK, IDLE ends an outgoing one. isIncoming and callStartTime
                // come from the earlier transition.
                if ((lastState == TelephonyManager.CALL_STATE_RINGING)) {
                    // Ring but no pickup-  a miss
                    onMissedCall(context, phoneNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, phoneNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, phoneNumber, callStartTime, new Date());
                }

                break;
            default:
                break;
        }

        // This is updated only after the hooks run, so each branch above still sees the previous
        // state.
        lastState = state;
    }
}
