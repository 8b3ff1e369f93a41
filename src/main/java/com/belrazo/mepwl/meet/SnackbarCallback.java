/*
 * Finishes an account switch that AccountCallback started. On success, it hides progress, saves
 * the host's intent, finishes the host and queues a ReloadTask that reopens the host after the
 * home window. On failure, it dismisses the switching snackbar if it is still shown. For error
 * codes 408 and 2085 it passes the same intent to the matching session-expired handling; for any
 * other code it resumes the original join.
 */
package com.belrazo.mepwl.meet;

import android.content.Intent;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.MepClientInternal;

import app.callback.Callback;

import app.util.TaskQueue;

class SnackbarCallback implements Callback<Void> {
    final AccountCallback accountCallback;
    final Snackbar switchingSnackbar;

    @Override
    public void onCompleted(Void unused) {
        accountCallback.joinCallback.host.hideProgress();

        // The intent is read before finish, with the detected-link dialog turned off, so the
        // relaunched page goes straight to prepareAndJoin.
        final Intent intent = accountCallback.joinCallback.host.getIntentWithoutDetectedDialog();
        accountCallback.joinCallback.host.finish();
        // 加载完毕后，跳转
        TaskQueue.getInstance()
                .enqueue(
                        new ReloadTask(this, intent));
    }

    @Override
    public void onError(int i, String s) {
        accountCallback.joinCallback.host.hideProgress();
        // 关闭转换
        if (switchingSnackbar != null && switchingSnackbar.isShown()) {
            switchingSnackbar.dismiss();
        }

        if (i == 408) {
            Intent intent = accountCallback.joinCallback.host.getIntentWithoutDetectedDialog();
            MepClientInternal.showSessionExpiredActivityDialog(
                    accountCallback.joinCallback.host,
                    accountCallback.account,
                    intent,
                    new SessionExpiredDismissListener(this));
        } else if (i == 2085) {
            final Intent intent = accountCallback.joinCallback.host.getIntentWithoutDetectedDialog();
            MepClientInternal.showSessionExpiredOptions(
                    accountCallback.joinCallback.host,
                    accountCallback.account,
                    intent,
                    new SessionExpiredOptionsListener(this));
        } else {
            // Any other code falls back to the original join on whichever account is current.
            accountCallback.joinCallback.callback.onCompleted(null);
        }
    }

    SnackbarCallback(AccountCallback accountCallback, final Snackbar switchingSnackbar) {
        this.accountCallback = accountCallback;
        this.switchingSnackbar = switchingSnackbar;
    }
}
