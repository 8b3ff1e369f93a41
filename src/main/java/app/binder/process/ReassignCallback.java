/*
 * Receives the assignee picked for the fragment's selected step. On success the user id is
 * submitted through the fragment's presenter as step input, and ReassignResultCallback handles the
 * reply. On error a dialog is shown whose retry reopens the assignee picker for the same step.
 */
package app.binder.process;

import android.content.DialogInterface;

import app.callback.Callback;

import app.util.UserCapUtil;

import binder.transaction.ui.TransactionPresenter;

import com.belrazo.binder.ui.util.UiUtils;

class ReassignCallback implements Callback<String> {
    final TransactionDetailsFragment fragment;

    @Override
    public void onError(final int code, final String s) {
        // Code 120 gets the max-participants dialog. Every other code gets the retry dialog, in
        // its network form only for 3000.
        if (code == 120) {
            UserCapUtil.showMaxParticipantsDialog(fragment.requireActivity());
        } else {
            showErrorDialog(code == 3000);
        }
    }

    ReassignCallback(final TransactionDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private void retryReassign(final DialogInterface dialogInterface, final int i) {
        fragment.onTransactionSelected(fragment.selectedTransaction);
    }

    final void showErrorDialog(final boolean network) {
        UiUtils.showNetworkErrorDialog(fragment.requireActivity(), network, this::retryReassign, null);
    }

    @Override
    public void onCompleted(final String userId) {
        ((TransactionPresenter) fragment.presenter).submitStepInput(fragment.selectedTransaction, userId,
                new ReassignResultCallback(this));
    }
}
