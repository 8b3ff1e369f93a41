/*
 * Drives a set-new-password screen. It loads the organization to show, fetches account info for a
 * token, and changes the password either with a token or with a verification code. The AuthService
 * interactor is made in attachView, so the token, code and account-info calls need a prior attach;
 * loadOrganization does not use it. Both password paths show progress, then on success hide it and
 * call onPasswordChanged. Their errors go to different view methods, so the view can tell which
 * path failed.
 */
package passwordreset;

import androidx.annotation.NonNull;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.AuthService;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class SetNewPasswordPresenterImpl extends BasePresenter<SetNewPasswordView, Void> implements SetNewPasswordPresenter {
    private AuthService interactor;

    @Override
    public void attachView(SetNewPasswordView view) {
        super.attachView(view);
        interactor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public void loadOrganization(String url) {
        // A null or blank URL shows the organization already in the session, at once and without a
        // network call.
        if (url == null || url.trim().length() == 0) {
            if (view != null) {
                view.showOrganization(SessionManager.getInstance().getSessionInfo().getOrganization());
            }
            return;
        }

        if (!url.startsWith("http")) {
            url = "https://" + url;
        }

        SessionManager.getInstance().getSessionInfo().fetchOrganization(url, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                if (view != null) {
                    view.showOrganization(group);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    // Failure is reported as a null organization, so showOrganization must accept
                    // null.
                    view.showOrganization(null);
                }
            }
        });
    }

    @Override
    public void setNewPassword(@NonNull String domain, @NonNull String token, @NonNull String newPassword) {
        Log.d("SetNPPresenter", "resetP()");
        if (view != null) {
            view.showProgress();
        }
        // Token-based change. Its errors go to showSetPasswordError, not showResetPasswordError.
        interactor.setPasswordWithToken(domain, token, newPassword, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideProgress();

                    view.onPasswordChanged();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showSetPasswordError(errorCode, message);
                }
            }
        });
    }

    /**
     * Change password with verification code
     *
     * @param orgUrl           URL for organization setting
     * @param account          email address or phone number associated with account.
     * @param isPhone          True if account is phone number, otherwise it is email
     * @param verificationCode verification code
     * @param newPassword      new password
     */
    @Override
    public void resetPasswordWithCode(String orgUrl, String account, boolean isPhone, String verificationCode, String newPassword) {
        Log.d("SetNPPresenter", "resetP(), account={}, isPhoneNum={}",
                account, isPhone);
        if (view != null) {
            view.showProgress();
        }
        // Its success path matches setNewPassword, but errors go to showResetPasswordError.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideProgress();

                    view.onPasswordChanged();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showResetPasswordError(errorCode, message);
                }
            }
        };
        // isPhone tells the interactor whether account holds a phone number or an email address.
        interactor.resetPassword(
                orgUrl, account, isPhone, verificationCode, newPassword, callback);
    }

    /**
     * Fetch account info by token
     *
     * @param token token
     */
    @Override
    public void loadAccountInfo(String token) {
        // No progress is shown for this request.
        interactor.fetchAccountInfo(token, new Callback<api.ResponseData>() {
            @Override
            public void onCompleted(api.ResponseData res) {
                // A null response or a detached view means the result is dropped.
                if (res == null || view == null) {
                    return;
                }
                view.showAccountInfo(res);
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }
}
