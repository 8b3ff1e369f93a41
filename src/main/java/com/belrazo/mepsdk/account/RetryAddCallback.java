/*
 * Runs after StatusCheckCallback deletes a logged-out account, and repeats the add with the
 * captured inputs whether the delete succeeded or failed.
 */
package com.belrazo.mepsdk.account;

import app.callback.Callback;

class RetryAddCallback implements Callback<Void> {
    final StatusCheckCallback statusCheck;

    RetryAddCallback(StatusCheckCallback cb) {
        this.statusCheck = cb;
    }

    @Override
    public void onCompleted(Void t) {
        // The inputs are read from the StatusCheckCallback fields, in the argument order of
        // addAccountInternal.
        statusCheck.viewModel.addAccountInternal(statusCheck.domain, statusCheck.account, statusCheck.fullName, statusCheck.isPhoneNumber,
                statusCheck.timezone, statusCheck.verified, statusCheck.orgId, statusCheck.userId);
    }

    @Override
    public void onError(int i, String s) {
        // No matter what, try to add the account again
        statusCheck.viewModel.addAccountInternal(statusCheck.domain, statusCheck.account, statusCheck.fullName, statusCheck.isPhoneNumber,
                statusCheck.timezone, statusCheck.verified, statusCheck.orgId, statusCheck.userId);
    }
}
