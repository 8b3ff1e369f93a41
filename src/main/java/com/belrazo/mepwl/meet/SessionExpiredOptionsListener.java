package com.belrazo.mepwl.meet;

import android.content.DialogInterface;

/**
 * Dismissal of the logged-out account options (code 2085) shown after a failed account switch: the join handler closes.
 */
class SessionExpiredOptionsListener implements DialogInterface.OnDismissListener {
    final SnackbarCallback snackbarCallback;

    @Override
    public void onDismiss(DialogInterface dialog) {
        snackbarCallback.accountCallback.joinCallback.host.finish();
    }

    SessionExpiredOptionsListener(SnackbarCallback snackbarCallback) {
        this.snackbarCallback = snackbarCallback;
    }
}
