/*
 * Callbacks reporting where a verification code was sent, or its error.
 */
package passwordreset;

import com.belrazo.binder.ui.base.BaseView;

public interface ForgotPasswordView extends BaseView {
    void showVerificationSent(String email, boolean showPhone);

    void showVerificationError(int errorCode);
}
