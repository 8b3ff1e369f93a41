/*
 * Continues an accept-to-join notification once MepClientInternal.safeSwitchAccount has resolved
 * the account, using the intent, meet id, user id and activity that handleAcceptToJoin captured.
 * For the current user it joins when linked, runs the session check when timed out, or switches
 * away from a logged-out account, then finishes the notification activity. For another user it
 * switches account and joins through AcceptToJoinFallbackCallback. Cancelling only finishes the
 * notification activity.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import config.AppConfig;

class AcceptToJoinListener implements MepClientInternal.AccountSwitchListener {
    final Intent intent;
    final String meetId;
    final String userId;
    final Activity activity;

    @Override
    public void onAccountReady(AccountEntity account) {
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MepClient.isLinked()) {
                Log.d(MEPNotificationActivity.TAG, "handleAcceptToJoin: current user is linked");
                MEPNotificationActivity.acceptToJoin(meetId, userId);
            } else if (MepClientInternal.isCurrentSessionTimeout(intent)) {
                Log.d(MEPNotificationActivity.TAG, "handleAcceptToJoin: current user is session timeout");
                MEPNotificationActivity.showSessionExpiredDialog(activity, intent);
            } else if (AppConfig.canSwitchAccount(activity)) {
                MEPNotificationActivity.switchFromLoggedOutUser(activity, intent);
            }
            MEPNotificationActivity.finishNotification(activity);
        } else {
            Log.d(MEPNotificationActivity.TAG, "handleAcceptToJoin: meet from another account");
            // Passing this lets the fallback callback read meetId and userId after the switch
            // succeeds; switchAccount finishes the notification activity on its own.
            MEPNotificationActivity.switchAccount(activity, userId, intent, new AcceptToJoinFallbackCallback(this));
        }
    }

    AcceptToJoinListener(Intent intent, String meetId, String userId, Activity activity) {
        this.intent = intent;
        this.meetId = meetId;
        this.userId = userId;
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        MEPNotificationActivity.finishNotification(activity);
    }
}
