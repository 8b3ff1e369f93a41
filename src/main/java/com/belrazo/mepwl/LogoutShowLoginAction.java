/*
 * Queued task that, when TaskQueue runs it with an activity, shows the per-account session-expired
 * dialog for its account through the callback's application.
 */
package com.belrazo.mepwl;

import android.app.Activity;

import app.binder.model.AccountEntity;

import app.util.ActivityTask;

class LogoutShowLoginAction extends ActivityTask {
    final AccountEntity account;
    final SwitchTimeoutCallback parent;

    LogoutShowLoginAction(SwitchTimeoutCallback callback, AccountEntity a) {
        parent = callback;
        account = a;
    }

    @Override
    public void run(Activity activity) {
        parent.application.showExpiredDialogForAccount(activity, account, null);
    }
}
