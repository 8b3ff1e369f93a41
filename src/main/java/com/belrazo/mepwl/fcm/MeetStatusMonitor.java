/*
 * An AsyncTask that waits up to 30 seconds on a background thread for a meeting's status to
 * settle, then decides on the main thread whether the normal MIA notification should be shown.
 * onPreExecute picks a status manager and subscribes with this object as its callback. The joined,
 * declined, meet-ended and final-RSVP callbacks count down a latch, which ends the wait early.
 * Unless cancelled, onPostExecute then either cancels the meet's notifications, if it is now the
 * live meet, or shows the notification from the intent given to execute. The watcher is cleaned up
 * both after completion and on cancellation.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.callback.AccountListInteractor;
import app.callback.MeetStatusManager;
import app.callback.MeetStatusSubscriber;
import app.callback.MeetStatusPoller;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MeetStatusMonitor extends AsyncTask<Intent, Void, Void>
        implements MeetStatusManager.MeetStatusCallback {

    private final Context context;
    private final String accountId;
    private final String meetId;
    private MeetStatusManager statusWatcher;
    /**
     * A one-shot latch with count 1: the first countDown releases the wait, and any later calls
     * have no further effect.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * -1 means no onUserNotJoined report has been seen yet; onPostExecute resets it to -1.
     */
    private long rsvpUpdatedTime = -1;
    private Intent intent;

    public MeetStatusMonitor(Context context, String accountId, String meetId) {
        this.context = context;
        this.accountId = accountId;
        this.meetId = meetId;
    }

    /**
     * An empty meetId does nothing. When the monitored meet equals the live meet's session key,
     * the pending MIA is cancelled through the push manager, with the meet id parsed as the
     * notification id, and the shown MIA is cancelled. Otherwise the stored intent is shown; with
     * no intent, nothing happens.
     */
    private void checkMeetAndUpdateMia(@Nullable String meetId) {
        Log.d("MeetStatusMonitor", "updateMIA: sessionKey={}", meetId);
        if (TextUtils.isEmpty(meetId)) {
            return;
        }
        Log.d("MeetStatusMonitor", "updateMIA: mIntent={}, meetId={}, currMeetId={}", intent, this.meetId, LiveMeetManager.getInstance().getSessionKey());
        if (this.meetId.equals(LiveMeetManager.getInstance().getSessionKey())) {
            FcmPushManager listener = (FcmPushManager) MepClientInternal.getMeetEventListener();
            if (listener != null) {
                listener.cancelNormalMia(Integer.parseInt(this.meetId));
            }
            FCMService.cancelMIANotification(context, this.meetId);
        } else if (intent != null) {
            FCMService.showMIANormalNotification(context, intent);
        }
    }

    @Override
    public void onUserJoined() {
        Log.d("MeetStatusMonitor", "onUserJoined: ");
        countDownLatch.countDown();
    }

    @Override
    protected Void doInBackground(Intent... intents) {
        Log.d("MeetStatusMonitor", "doInBackground: await...");
        if (intents != null && intents.length > 0) {
            intent = intents[0];
        }
        try {
            // Returns either on release or after the 30-second timeout. The result is ignored, so
            // a timeout leads to the same post-execute check as a release. An interrupt, for
            // example from cancel(true), also ends the wait.
            countDownLatch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("MeetStatusMonitor", "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("MeetStatusMonitor", "onPostExecute: ");
        if (!this.isCancelled()) {
            checkMeetAndUpdateMia(meetId);
        }
        // The watcher is released after every completed run, so subscriptions do not outlive the
        // task.
        if (statusWatcher != null) {
            statusWatcher.cleanup();
            statusWatcher = null;
        }
        rsvpUpdatedTime = -1;
    }

    @Override
    public void onUserDeclined() {
        Log.d("MeetStatusMonitor", "onUserDeclined: ");
        countDownLatch.countDown();
    }

    @Override
    public void onUserNotJoined(int rsvp, long updatedTime) {
        Log.d("MeetStatusMonitor", "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", rsvp, rsvpUpdatedTime, updatedTime);
        if (rsvp == 20) {
            countDownLatch.countDown();
        } else if (rsvpUpdatedTime != -1 && rsvpUpdatedTime != updatedTime) {
            onRsvpUpdated(rsvp);
        }
        rsvpUpdatedTime = updatedTime;
    }

    @Override
    public void onRsvpUpdated(int newStatus) {
        Log.d("MeetStatusMonitor", "onRSVPStatusChanged: newStatus={}", newStatus);
        releaseIfFinalStatus(newStatus);
    }

    @Override
    protected void onCancelled() {
        Log.d("MeetStatusMonitor", "onCancelled: ");
        if (statusWatcher != null) {
            statusWatcher.cleanup();
            statusWatcher = null;
        }
    }

    /**
     * Runs on the main thread before the wait. MeetStatusPoller is used with the account's
     * object id when site names are enabled and the account is found. Otherwise
     * MeetStatusSubscriber is used.
     */
    @Override
    protected void onPreExecute() {
        Log.d("MeetStatusMonitor", "onPreExecute: ");
        EntityBase userBinder = null;
        // The account lookup runs only when site names are enabled. A poller bound to the
        // account's object id is used only if the lookup finds an account; otherwise the
        // subscriber is used.
        if (UiUtils.isSiteNameEnabled(context)) {
            AccountListInteractor interactor = new AccountListInteractor();
            userBinder = interactor.findBinderById(accountId);
        }
        Log.d("MeetStatusMonitor", "onStartCommand: acct={}, meetId={}", userBinder, meetId);
        if (UiUtils.isSiteNameEnabled(context) && userBinder != null) {
            Log.d("MeetStatusMonitor", "onPreExecute: from another domain");
            statusWatcher = new MeetStatusPoller(userBinder.getObjectId());
        } else {
            Log.d("MeetStatusMonitor", "onPreExecute: from current domain");
            statusWatcher = new MeetStatusSubscriber();
        }
        // initialize must come before subscribe so the watcher knows the meet id and the callback
        // before any updates flow.
        statusWatcher.initialize(meetId, this);
        statusWatcher.subscribe();
    }

    @Override
    public void onMeetEnded() {
        Log.d("MeetStatusMonitor", "onMeetEnded: ");
        countDownLatch.countDown();
    }

    private void releaseIfFinalStatus(int status) {
        // Only statuses 10, 20 and 30 release the wait; any other status keeps the task waiting
        // until another event or the timeout.
        switch (status) {
            case 10:
            case 20:
            case 30:
                countDownLatch.countDown();
                break;
        }
    }

}
