/*
 * Receives the user id picked for a reassignment and asks the fragment's presenter to move the
 * selected signature request from the old signee's user id to it, passing the fragment's stored
 * binder and item ids. Error code 120 opens the max-participants dialog. Any other failure opens a
 * network-error dialog whose retry button restarts the contact pick.
 */
package app.signature.decline;

import android.content.DialogInterface;

import app.callback.Callback;

import app.util.UserCapUtil;

import com.belrazo.binder.ui.util.UiUtils;

class ReassignCallback implements Callback<String> {
    final SignStatusFragment fragment;

    ReassignCallback(SignStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(String s) {
        ((SignStatusPresenter) fragment.presenter).reassignSignee(fragment.state.binderId, fragment.state.itemId, fragment.state.selectedSignee, fragment.state.signee.getUserId(), s, new ReassignDoneCallback(this));
    }

    @Override
    public void onError(int error, String msg) {
        // Returns early so that only the max-participants dialog is shown, not the network-error
        // dialog as well.
        if (error == 120) {
            UserCapUtil.showMaxParticipantsDialog(fragment.requireActivity());
            return;
        }
        showErrorDialog(error == 3000);
    }

    private void retryReassign(DialogInterface d, int i) {
        fragment.startReassign(fragment.state.selectedSignee);
    }

    final void showErrorDialog(boolean headsUp) {
        UiUtils.showNetworkErrorDialog(fragment.requireActivity(), headsUp, (dialog, which) -> retryReassign(dialog, which), null);
    }
}
