/*
 * Decides what happens after queryAccountStatusByDomain reports on an existing account. A
 * LOGGED_OUT account is deleted first and then re-added by AddAccountRetryCallback; null or any
 * other status goes straight to internalAddAccount2. onError only forwards to the caller, and
 * queryAccountStatusByDomain completes normally even when its query fails.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.util.Log;

import app.binder.model.AccountEntity;

import app.callback.Callback;

class AddAccountStatusCallback implements Callback<AccountEntity> {

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onCompleted(AccountEntity accountEntity) {
        Log.d("AccountManager", "queryAccountStatus(), account={}, state={}", accountEntity, (accountEntity != null) ? accountEntity.getStatus() : null);
        if (accountEntity != null && accountEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount2(accountEntity, new AddAccountRetryCallback(this));
        } else {
            manager.internalAddAccount2(domain, avatarUrl, callback);
        }
    }

    final AccountManager manager;
    final String domain;
    final String avatarUrl;
    /**
     * Raw Callback type: the caller's Callback<AccountEntity> is stored and invoked unchecked.
     */
    final Callback callback;
    AddAccountStatusCallback(AccountManager manager, String domain, String avatarUrl, Callback callback) {
        this.manager = manager;
        this.domain = domain;
        this.avatarUrl = avatarUrl;
        this.callback = callback;
    }
}
