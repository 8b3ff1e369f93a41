/*
 * Holds the inputs of one add request while the status of the stored account for the same domain
 * is queried, then decides how the add proceeds. A logged-out account is deleted first, and
 * RetryAddCallback re-runs the add afterwards. Any other status, a null result or a query error
 * runs addAccountInternal directly.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.util.Log;

import app.binder.model.AccountEntity;

import app.callback.Callback;

class StatusCheckCallback implements Callback<AccountEntity> {
    final MultiAccountViewModel viewModel;
    final String domain;
    final String account;
    final String fullName;
    final boolean isPhoneNumber;
    final String timezone;
    final boolean verified;
    final String orgId;
    final String userId;

    /**
     * password is kept in fullName and timeZone in timezone; RetryAddCallback reads these fields
     * back under those names.
     */
    StatusCheckCallback(MultiAccountViewModel vm, String domain, String account, String password, boolean isPhoneNumber, String timeZone, boolean verified, String orgId, String userId) {
        this.viewModel = vm;
        this.domain = domain;
        this.account = account;
        this.fullName = password;
        this.isPhoneNumber = isPhoneNumber;
        this.timezone = timeZone;
        this.verified = verified;
        this.orgId = orgId;
        this.userId = userId;
    }

    @Override
    public void onCompleted(AccountEntity acct2) {
        Log.d("MultiAccountViewModel", "queryAccountStatus(), account={}, state={}", acct2, acct2 != null ? acct2.getStatus() : null);
        // Only LOGGED_OUT leads to the delete; a null account or any other status takes the else
        // branch.
        if (acct2 != null && acct2.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount2(acct2, new RetryAddCallback(this));
        } else {
            this.viewModel.addAccountInternal(this.domain, this.account, this.fullName, isPhoneNumber, timezone, verified, orgId, userId);
        }
    }

    /**
     * An error leaves the status unknown, so the add runs directly.
     */
    @Override
    public void onError(int i, String s) {
        Log.w("MultiAccountViewModel", "queryAccountStatus(), errorCode={}, message={}", i, s);
        this.viewModel.addAccountInternal(this.domain, this.account, this.fullName, isPhoneNumber, timezone, verified, orgId, userId);
    }
}
