/*
 * Callback for switchAccount when an accept-to-join notification belongs to another account: after
 * a successful switch it joins the listener's meet as the listener's user, and its error path only
 * logs.
 */
package com.belrazo.mepwl.notification;

import com.belrazo.util.Log;

import app.callback.Callback;

class AcceptToJoinFallbackCallback implements Callback {
    final AcceptToJoinListener listener;

    AcceptToJoinFallbackCallback(AcceptToJoinListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(Object o) {
        MEPNotificationActivity.acceptToJoin(listener.meetId, listener.userId);
    }

    @Override
    public void onError(int errCode, String msg) {
        Log.e(MEPNotificationActivity.TAG, "switchAccount: errorCode={}, message={}", errCode, msg);
    }
}
