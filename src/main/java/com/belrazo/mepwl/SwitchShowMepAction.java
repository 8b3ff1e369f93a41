/*
 * Queued after a switch away from a timed-out account. When run, it shows that account's expired
 * dialog on the given activity through the callback's application.
 */
package com.belrazo.mepwl;

import android.app.Activity;

import app.binder.model.AccountEntity;

import app.util.ActivityTask;

class SwitchShowMepAction extends ActivityTask {
    final AccountEntity account;
    final SwitchTimeoutCallback parent;

    SwitchShowMepAction(SwitchTimeoutCallback callback, AccountEntity a) {
        parent = callback;
        account = a;
    }

    @Override
    public void run(Activity activity) {
        parent.application.showExpiredDialogForAccount(activity, account, null);
    }
}
