/*
 * Receives the result of logging out a stored account, then routes the user on with the email,
 * phone and QR token captured at construction. Removing the last account starts onboarding for the
 * fragment's domain. Replacing an account, or removing one of several, opens the binder with a
 * false flag instead. Any failure shows the fragment's generic error alert.
 */
package app.login;

import app.binder.model.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

class LoginCallback implements AccountManager.AccountOperationListener {
    final SignUpFragment fragment;
    final String email;
    final String phone;
    final String qrToken;

    @Override
    public void onLastAccountRemoved(AccountEntity removed) {
        MoxoSchemeActivity.startOnBoardingWithAppLink(fragment.domain, email, phone, qrToken);
    }

    @Override
    public void onAccountReplaced(AccountEntity kept, AccountEntity removed) {
        MoxoSchemeActivity.openBinder(fragment.domain, email, phone, qrToken, false);
    }

    @Override
    public void onOtherAccountRemoved(AccountEntity account) {
        MoxoSchemeActivity.openBinder(fragment.domain, email, phone, qrToken, false);
    }

    @Override
    public void onError(int error, String errorMsg) {
        fragment.showGeneralError();
    }

    LoginCallback(SignUpFragment fragment, String email, String phone, String qrToken) {
        this.fragment = fragment;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
    }
}
