/*
 * Queued task that, when run with an Activity, joins the meeting recorded in a
 * SwitchAccountCallback through that callback ring activity's joinCall.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;

import app.util.ActivityTask;

class JoinAfterSwitchTask extends ActivityTask {
    final SwitchAccountCallback callback;

    JoinAfterSwitchTask(SwitchAccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run(Activity activity) {
        callback.ringActivity.joinCall(activity, callback.ucMeet, callback.meetId);
    }
}
