/*
 * Passes the results of a logout started from the add-account fragment back to that fragment.
 * Removing either the last account or another account resumes the fragment's domain check.
 * Replacing an account does the same, but first marks the fragment as switched.
 */
package com.belrazo.mepwl.login;

import com.belrazo.mepsdk.account.AccountManager;

import app.binder.model.AccountEntity;

/**
 * Created in AddAccountFragment.onLogOutConfirmed and handed to the login presenter's logout call,
 * so the methods below run when that logout reports its outcome.
 */
class AccountSwitchCallback implements AccountManager.AccountOperationListener {
    final AddAccountFragment fragment;

    AccountSwitchCallback(AddAccountFragment addAccountFragment) {
        this.fragment = addAccountFragment;
    }

    @Override
    public void onError(int code, String errorMessage) {

    }

    @Override
    public void onLastAccountRemoved(AccountEntity removedAccount) {
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onOtherAccountRemoved(AccountEntity removedAccount) {
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onAccountReplaced(AccountEntity oldAcct, AccountEntity newAcct) {
        // The hosting activity's onDestroy reads this flag when it finishes, and opens the main
        // window instead of onboarding.
        fragment.mIsAccountSwitched = true;
        fragment.superCheckDomainSuccess();
    }
}
