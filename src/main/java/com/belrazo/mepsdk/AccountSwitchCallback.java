/*
 * Hands the chosen account to an AccountSwitchListener once leaving the current meet has finished,
 * whether the leave succeeded or failed. onSwitchConfirmClick creates this callback and passes it
 * to leaveMeet2. Both outcomes first dismiss the progress HUD that onSwitchConfirmClick showed.
 * The failure path notifies the listener straight away on the calling thread, while the success
 * path posts the notification to MepClientInternal.mainHandler.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;

import app.binder.model.AccountEntity;

class AccountSwitchCallback implements Callback<Void> {
    /**
     * May be null, in which case both outcomes only dismiss the HUD and nobody is told.
     */
    final MepClientInternal.AccountSwitchListener listener;
    final AccountEntity account;

    AccountSwitchCallback(MepClientInternal.AccountSwitchListener listener, AccountEntity account) {
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void onFailed(MeetError meetError) {
        ProgressHudManager.dismiss2();
        if (listener != null) {
            // Always switch to account!
            listener.onAccountReady(account);
        }
    }

    @Override
    public void onCompleted(Void aVoid) {
        ProgressHudManager.dismiss2();
        if (listener != null) {
            // Posting through mainHandler runs onAccountReady on the main looper, so the listener
            // can touch views even if completion arrives on another thread.
            MepClientInternal.mainHandler.post(() -> AccountSwitchCallback.notifyAccountReady(listener, account));
        }
    }

    private static void notifyAccountReady(MepClientInternal.AccountSwitchListener listener, AccountEntity account) {
        listener.onAccountReady(account);
    }
}
