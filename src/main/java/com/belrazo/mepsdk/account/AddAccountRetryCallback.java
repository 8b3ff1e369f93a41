/*
 * Retries the add after AddAccountStatusCallback has deleted a logged-out account. Both
 * onCompleted and onError call internalAddAccount2 with the status callback's manager, domain,
 * avatar URL and original callback, so a failed delete still leads to a fresh add.
 */
package com.belrazo.mepsdk.account;

import app.callback.Callback;

class AddAccountRetryCallback implements Callback<Void> {

    final AddAccountStatusCallback statusCallback;

    AddAccountRetryCallback(AddAccountStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void onCompleted(Void obj) {
        statusCallback.manager.internalAddAccount2(statusCallback.domain, statusCallback.avatarUrl, statusCallback.callback);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        statusCallback.manager.internalAddAccount2(statusCallback.domain, statusCallback.avatarUrl, statusCallback.callback);
    }
}
