/*
 * Finishes a non-manual account switch when the ConnectionObserver created in doSwitchAccount
 * reports a state. State 1 completes the switch through finishSwitchAccount, and state 2 fails it
 * with code 3000 and a null message; each then unregisters the observer held in
 * manager.pendingConnection. Any other state is ignored, and the listener stays registered.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.util.Log;

import app.binder.model.AccountEntity;

import app.callback.Callback;

class ConnectionChangeListener implements Callback<Integer> {


    @Override
    public void onError(int errorCode, String errorMessage) {
        if (null != callback) {
            callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onCompleted(final Integer state) {

        Log.d("AccountManager", "onConnectionChange, state={}", state);

        switch (state) {
            case 1:
                Log.d("AccountManager", "switchAccount: CONNECTED");
                manager.finishSwitchAccount(account, baseDomain, false, callback);
                manager.pendingConnection.unregisterListener();
                break;
            case 2:
                if (null != callback) {
                    callback.onError(3000, null);
                }
                manager.pendingConnection.unregisterListener();
                break;
        }
    }

    final AccountManager manager;
    final AccountEntity account;
    final String baseDomain;
    final Callback callback;

    ConnectionChangeListener(AccountManager manager, AccountEntity account, String baseDomain, Callback callback) {
        this.manager = manager;
        this.account = account;
        this.baseDomain = baseDomain;
        this.callback = callback;
    }
}
