/*
 * Listener for the switch that switchFromTimedOutAccount starts away from a timed-out account.
 * Each outcome first dismisses the switching snackbar if it is showing. If the last account was
 * removed, it queues the per-account dialog and opens login. If another account replaced it, it
 * clears sessionExpired, queues the same dialog and shows the main window. Both paths go through
 * runAfterSessionTimedOut, so a backgrounded app finishes its activities instead.
 */
package com.belrazo.mepwl;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;

import java.util.concurrent.atomic.AtomicReference;

import app.util.TaskQueue;

class SwitchTimeoutCallback implements AccountManager.AccountOperationListener {
    private static final String TAG = "WLApp";

    final AccountEntity account;
    final Activity activity;
    /**
     * A raw AtomicReference holding the Snackbar or null, hence the casts at each use.
     */
    final AtomicReference snackbarRef;
    final SessionTimeoutApplication application;

    private void showLoginAfterLogout(AccountEntity removedAccount, final AccountEntity nextAccount) {
        Log.d(TAG, "onLoggedOut: show login page");
        // Removing the domain stops getEarliestTimedOutAccount from picking this account again.
        application.sessionTimedOutList.remove(removedAccount.getDomain());
        TaskQueue.getInstance().enqueue(new LogoutShowLoginAction(this, nextAccount));
        // Login uses isLogout true unless localUnlink is set.
        application.showLoginPage(!application.localUnlink);
    }

    private void showMepAfterSwitch(AccountEntity oldAccount, final AccountEntity nextAccount, Activity currentActivity) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: show MEP window");
        application.sessionTimedOutList.remove(oldAccount.getDomain());
        application.setSessionExpired(false);
        TaskQueue.getInstance().enqueue(new SwitchShowMepAction(this, nextAccount));
        MepClientInternal.showMEPWindow(currentActivity);
    }

    @Override
    public void onLastAccountRemoved(AccountEntity removedAccount) {
        Log.d(TAG, "onLoggedOut: ");
        if (snackbarRef.get() != null && ((Snackbar) snackbarRef.get()).isShown()) {
            ((Snackbar) snackbarRef.get()).dismiss();
        }
        // account is the timed-out account given to the constructor, so the queued dialog names
        // it, not the removed one.
        application.runAfterSessionTimedOut(activity, () -> showLoginAfterLogout(removedAccount, account), true);
    }

    @Override
    public void onOtherAccountRemoved(AccountEntity removedAccount) {

    }

    @Override
    public void onAccountReplaced(AccountEntity oldAccount, AccountEntity newAccount) {
        Log.d(TAG, "onSwitched: ");
        if (snackbarRef.get() != null && ((Snackbar) snackbarRef.get()).isShown()) {
            ((Snackbar) snackbarRef.get()).dismiss();
        }
        application.runAfterSessionTimedOut(activity, () -> showMepAfterSwitch(oldAccount, account, activity), true);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (snackbarRef.get() != null && ((Snackbar) snackbarRef.get()).isShown()) {
            ((Snackbar) snackbarRef.get()).dismiss();
        }
    }

    SwitchTimeoutCallback(SessionTimeoutApplication application, AtomicReference snackbarRef, Activity activity, AccountEntity account) {
        this.application = application;
        this.snackbarRef = snackbarRef;
        this.activity = activity;
        this.account = account;
    }
}
