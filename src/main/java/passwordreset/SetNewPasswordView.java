package passwordreset;

import app.binder.model.Group2;

import com.belrazo.binder.ui.base.BaseView;

public interface SetNewPasswordView extends BaseView {
    void onPasswordChanged();

    /**
     * Called only with a non-null response.
     */
    void showAccountInfo(api.ResponseData data);

    /**
     * org is null when fetching the organization failed.
     */
    void showOrganization(Group2 org);

    /**
     * Show the error of setting password with token
     *
     * @param errorCode error code
     * @param message   error message
     */
    void showSetPasswordError(int errorCode, String message);

    /**
     * Show reset password error
     *
     * @param errorCode error code
     * @param message   error message
     */
    void showResetPasswordError(int errorCode, String message);
}
