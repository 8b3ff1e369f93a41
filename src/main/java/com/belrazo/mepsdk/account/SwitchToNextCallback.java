/*
 * Receives the result of queryLoggedInAccount2 during switchToNextAccount2. A found account is
 * switched to with switchAccountOnline, and SwitchToNextCompleteCallback reports the outcome. Null
 * means there is no other logged-in account and is reported as onLastAccountRemoved for the
 * removed account; errors are only logged.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.util.Log;

import app.binder.model.AccountEntity;

import app.callback.Callback;

class SwitchToNextCallback implements Callback<AccountEntity> {
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("AccountManager", "switchToNextAccount: errorCode={}, message={}", errorCode, errorMessage);
    }

    @Override
    public void onCompleted(AccountEntity nextAccount) {
        Log.d("AccountManager", "switchToNextAccount() nextAccount={}", nextAccount);
        if (nextAccount != null) {
            manager.switchAccountOnline(nextAccount, new SwitchToNextCompleteCallback(this, nextAccount));
        } else {
            if (listener != null) {
                listener.onLastAccountRemoved(account);
            }
        }
    }

    final AccountManager manager;
    final AccountManager.AccountOperationListener listener;
    final AccountEntity account;
    SwitchToNextCallback(AccountManager manager, AccountManager.AccountOperationListener listener, AccountEntity account) {
        this.manager = manager;
        this.listener = listener;
        this.account = account;
    }
}
