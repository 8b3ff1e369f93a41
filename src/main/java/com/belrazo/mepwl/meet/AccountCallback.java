/*
 * Handles the result of an account switch that JoinCallback asks for. When the account is ready,
 * it hides the host's progress, shows a switching snackbar and switches to that account, handing
 * the snackbar to SnackbarCallback. On cancel, it resumes the original join without switching.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;

import app.binder.model.AccountEntity;

import app.util.AppManager;

class AccountCallback implements MepClientInternal.AccountSwitchListener {
    /**
     * Gives access to the host activity and to the original join callback, which onCancel
     * completes.
     */
    final JoinCallback joinCallback;
    /**
     * Kept so SnackbarCallback can pass it to the session-expired dialogs.
     */
    final AccountEntity account;

    @Override
    public void onAccountReady(final AccountEntity entity) {
        Activity currentActivity = AppManager.getInstance().currentActivity();
        joinCallback.host.hideProgress();

        Snackbar switchingSnackbar =
                AccountManager.getInstance().showSwitchingSnackbar(currentActivity);
        // 切换至正确的domain，
        AccountManager.getInstance()
                .switchAccount2(entity, false, new SnackbarCallback(this, switchingSnackbar));
    }

    @Override
    public void onCancel() {
        joinCallback.host.hideProgress();
        // 执行原操作，此时，页面还没有去掉，
        joinCallback.callback.onCompleted(null);
    }

    AccountCallback(JoinCallback joinCallback, final AccountEntity account) {
        this.joinCallback = joinCallback;
        this.account = account;
    }
}
