/*
 * Handles the reply to a reassignment submit. Success clears the fragment's selected step and
 * shows a short Reassigned snackbar on the fragment's view. Failure reuses the parent callback's
 * error dialog, whose retry reopens the picker for the still-selected step.
 */
package app.binder.process;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.belrazo.mepsdk.R;

import app.callback.Callback;

import app.util.SnackbarUtil;

class ReassignResultCallback implements Callback<Void> {
    final ReassignCallback callback;

    @Override
    public void onCompleted(final Void unused) {
        callback.fragment.selectedTransaction = null;
        SnackbarUtil.showResourceSnackbar(callback.fragment.getView(), R.string.Reassigned, BaseTransientBottomBar.LENGTH_SHORT);
    }

    ReassignResultCallback(final ReassignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(final int code, final String s) {
        callback.showErrorDialog(code == 3000);
    }
}
