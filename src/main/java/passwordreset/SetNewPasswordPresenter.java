package passwordreset;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.base.Presenter;

/**
 * A password can be set in two ways. One uses a verification code sent to an email or phone. The
 * other uses a token, whose account can be fetched first with loadAccountInfo.
 */
public interface SetNewPasswordPresenter extends Presenter<SetNewPasswordView, Void> {

    /**
     * Change password with verification code
     *
     * @param orgUrl           URL for organization setting
     * @param account          email address or phone number associated with account.
     * @param isPhone          True if account is phone number, otherwise it is email
     * @param verificationCode verification code
     * @param newPassword      new password
     */
    void resetPasswordWithCode(String orgUrl, String account, boolean isPhone, String verificationCode, String newPassword);

    /**
     * Retrieve organization info with given organization url.
     *
     * @param url the organization's url
     */
    void loadOrganization(String url);

    /**
     * Fetch account info by token
     *
     * @param token token
     */
    void loadAccountInfo(String token);

    /**
     * Set password with token
     *
     * @param domain      domain
     * @param token       token
     * @param newPassword new password
     */
    void setNewPassword(@NonNull String domain, @NonNull String token, @NonNull String newPassword);
}
