package com.belrazo.mepwl.meet;

import android.content.DialogInterface;

/**
 * Dismissal of the session-expired dialog (code 408) shown after a failed account switch: the join handler closes.
 */
class SessionExpiredDismissListener implements DialogInterface.OnDismissListener {
    final SnackbarCallback snackbarCallback;

    @Override
    public void onDismiss(DialogInterface dialog) {
        snackbarCallback.accountCallback.joinCallback.host.finish();
    }

    SessionExpiredDismissListener(SnackbarCallback snackbarCallback) {
        this.snackbarCallback = snackbarCallback;
    }
}
