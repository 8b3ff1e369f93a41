/*
 * Callbacks the reset presenter uses to set the input mode, to announce a sent verification or to
 * report a failed one.
 */
package account.recovery;

import com.belrazo.binder.ui.base.BaseView;

/**
 * showVerificationError gives codes 429, 413 and 3000 their own dialogs.
 */
interface ForgotPasswordView extends BaseView {
    void showInputMode(boolean switchAvailable, boolean phoneMode);
    void showVerificationSent(String domain, String phoneOrEmail, boolean phoneNumber);
    void showVerificationError(int errorCode, String errorMessage);
}
