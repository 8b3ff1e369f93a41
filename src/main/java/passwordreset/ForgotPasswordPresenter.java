package passwordreset;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.Presenter;

/**
 * Presenter for the forgot-password screen. The view shows the progress and the result of the code
 * request.
 */
public interface ForgotPasswordPresenter extends Presenter<ForgotPasswordView, Void> {
    /**
     * Trigger the request of an verification code for the given account.
     *
     * @param email       email address associated with account. If the value is not empty, this will fetch code
     *                    by this email address
     * @param phoneNumber phone number associated with account. If the email is empty, this will fetch code by
     *                    this phone number.
     */
    void fetchVerificationCode2(String email, String phoneNumber);

    boolean isEmailLoginEnabled();

    boolean isPhoneLoginEnabled();

    CurrentUser getUser();
}
