/*
 * Handles the outcome of the reassignment request. On success it clears the fragment's selected
 * signee and resolved board user, then shows a Reassigned snackbar. On failure it reuses the
 * originating callback's retryable error dialog.
 */
package app.signature.decline;

import com.belrazo.mepsdk.R;

import app.callback.Callback;

import app.util.SnackbarUtil;

class ReassignDoneCallback implements Callback<Void> {
    final ReassignCallback callback;

    ReassignDoneCallback(ReassignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        callback.fragment.state.selectedSignee = null;
        callback.fragment.state.signee = null;
        SnackbarUtil.showResourceSnackbar(callback.fragment.rootView, R.string.Reassigned, -1);
    }

    @Override
    public void onError(int error, String msg) {
        callback.showErrorDialog(error == 3000);
    }
}
