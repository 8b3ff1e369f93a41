/*
 * Reports the switch started by SwitchToNextCallback to its listener. Success becomes
 * onAccountReplaced with the removed account and the new one, and any failure, such as 2085 for a
 * logged-out target, is forwarded as onError.
 */
package com.belrazo.mepsdk.account;

import app.binder.model.AccountEntity;

import app.callback.Callback;

class SwitchToNextCompleteCallback implements Callback<Void> {

    final SwitchToNextCallback switchCallback;
    final AccountEntity nextAccount;
    SwitchToNextCompleteCallback(SwitchToNextCallback switchCallback,
                                 AccountEntity nextAccount) {
        this.switchCallback = switchCallback;
        this.nextAccount = nextAccount;
    }

    @Override
    public void onCompleted(Void aVoid) {
        if (switchCallback.listener != null) {
            switchCallback.listener.onAccountReplaced(switchCallback.account, nextAccount);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if(switchCallback.listener != null) {
            switchCallback.listener.onError(errorCode, errorMessage);
        }
    }
}
