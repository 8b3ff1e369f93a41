/*
 * Completion handler for the account switch started from the ring screen. It carries the ring
 * activity, whether the meeting is a call, its key and the target account. On success it queues a
 * JoinAfterSwitchTask, which reads these fields later, then opens the home window and finishes the
 * ring screen. On failure it clears the snackbar and either resends the accept intent for code 408
 * or shows an error dialog whose dismissal finishes the screen.
 */
package com.belrazo.mepsdk.account;

import android.content.DialogInterface;
import android.os.Build;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.callback.Callback;

import app.binder.model.AccountEntity;

import app.util.TaskQueue;

class SwitchAccountCallback implements Callback<Void> {
    private static final String TAG = "MultiMeetRingActivity";

    final MultiMeetRingActivity ringActivity;
    final boolean ucMeet;
    final String meetId;
    final AccountEntity account;

    @Override
    public void onCompleted(Void aVoid) {
        Log.d(TAG, "switchAccount: success");
        // Queued before the ring screen finishes. The join later runs with whatever activity
        // TaskQueue hands the task, not this finished screen.
        TaskQueue.getInstance().enqueue(new JoinAfterSwitchTask(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MepClientInternal.showHomeWindow(ringActivity, false, false);
        } else {
            MepClientInternal.showHomeWindow(ringActivity, true, false);
        }
        if (ringActivity.ringSnackbar != null && ringActivity.ringSnackbar.isShown()) {
            ringActivity.ringSnackbar.dismiss();
        }
        ringActivity.finish();
    }

    @Override
    public void onError(int i, String s) {
        if (ringActivity.ringSnackbar != null && ringActivity.ringSnackbar.isShown()) {
            ringActivity.ringSnackbar.dismiss();
        }
        // 408: session timed out
        if (i == 408) {
            ringActivity.sendAcceptToJoinIntent(ringActivity, account.getUserId());
        } else {
            UiUtils.showErrorDialog(ringActivity, (dialog, which) -> onAlertDismissed(dialog, which));
        }
    }

    SwitchAccountCallback(MultiMeetRingActivity activity, boolean isCall, String meetId, AccountEntity account) {
        this.ringActivity = activity;
        this.ucMeet = isCall;
        this.meetId = meetId;
        this.account = account;
    }

    private void onAlertDismissed(DialogInterface dialog, int which) {
        ringActivity.finish();
    }
}
