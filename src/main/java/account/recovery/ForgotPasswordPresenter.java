/*
 * The contract the reset fragment drives: loading a domain, submitting a reset by email or phone,
 * and querying the input mode.
 */
package account.recovery;

import com.belrazo.binder.ui.base.Presenter;

interface ForgotPasswordPresenter extends Presenter<ForgotPasswordView, Void> {

    void loadDomain(String domain);

    void submitReset(String domain, String email, String phoneNumber);

    boolean isSwitchAvailable();
    boolean isPhoneMode();
}
