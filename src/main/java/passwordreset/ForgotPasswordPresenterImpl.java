/*
 * Requests a password-reset verification code by email or by phone through an AuthService, and
 * reports progress and results to a ForgotPasswordView. Both interactors are obtained in
 * attachView, so getUser and fetchVerificationCode2 need a prior attach. The login-option checks
 * read the current session's organization from SessionManager. Each request shows progress first,
 * and its callback hides progress before reporting success or the error code.
 */
package passwordreset;

import android.text.TextUtils;

import app.board.SessionManager;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.AuthService;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class ForgotPasswordPresenterImpl extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordPresenter {
    private AuthService loginInteractor;
    private BinderController userInteractor;

    @Override
    public void attachView(ForgotPasswordView view) {
        super.attachView(view);
        // getUser reads from this object, so calling it before attachView has no instance to read
        // from.
        userInteractor = ProfileInteractorImpl.getInstance();
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public CurrentUser getUser() {
        return userInteractor.getBinderInfo();
    }

    @Override
    public boolean isEmailLoginEnabled() {
        return SessionManager.getInstance().getSessionInfo().getOrganization().isPhoneNumberSignUpEnabled();
    }

    @Override
    public boolean isPhoneLoginEnabled() {
        return SessionManager.getInstance().getSessionInfo().getOrganization().isPhoneSignUpPrimary();
    }

    /**
     * Trigger the request of an verification code for the given account.
     *
     * @param email       email address associated with account. If the value is not empty, this will fetch code
     *                    by this email address
     * @param phoneNumber phone number associated with account. If the email is empty, this will fetch code by
     *                    this phone number.
     */
    @Override
    public void fetchVerificationCode2(final String email, final String phoneNumber) {
        Log.d("FPPresenter", "fetchVerificationCode() email={}, phoneNum={}", email, phoneNumber);

        if (view != null) {
            view.showProgress();
        }

        // The phone route is chosen only when the email is empty and the phone number is not.
        // Example: email "" with phone "555" uses the phone. Both filled, or both empty, use the
        // email route.
        final boolean isPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber);
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d("FPPresenter", "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // Echoes back the account the code was sent to, with isPhone telling the view
                    // which kind it is.
                    view.showVerificationSent(isPhone ? phoneNumber : email, isPhone);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("FPPresenter", "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showVerificationError(errorCode);
                }
            }
        };
        // Both routes share the same callback, so the view sees the same progress and error
        // handling either way.
        if (!isPhone) {
            loginInteractor.fetchCodeByEmail(null, null, email, null, 2, callback);
        } else {
            loginInteractor.fetchCodeByPhone(null, null, phoneNumber, null, 2, callback);
        }
    }
}
