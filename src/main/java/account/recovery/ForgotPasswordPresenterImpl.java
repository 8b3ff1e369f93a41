package account.recovery;

import android.text.TextUtils;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.AuthService;
import app.callback.Callback;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

/**
 * Forgot-password screen of the account recovery flow: the org of the domain decides whether the
 * user may choose between email and phone number and which one is shown first; submitReset asks
 * for a reset verification code for the account on that domain.
 */
class ForgotPasswordPresenterImpl extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordPresenter {
    private static final String TAG = "FPPresenter";

    private final AuthService loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    private boolean switchAvailable;
    private boolean phoneMode;

    ForgotPasswordPresenterImpl() {
        // Until a domain is loaded, the current org decides.
        applyGroup(SessionManager.getInstance().getSessionInfo().getCurrentGroup());
    }

    private void applyGroup(Group2 group) {
        switchAvailable = group != null && group.isPhoneNumberSignUpEnabled();
        phoneMode = group != null && group.isPhoneNumberPrimarySignUp();
    }

    @Override
    public void loadDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            if (view != null) {
                view.showInputMode(switchAvailable, phoneMode);
            }
            return;
        }
        SessionManager.getInstance().getSessionInfo().getOrgByDomain(domain, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                applyGroup(group);
                if (view != null) {
                    view.showInputMode(switchAvailable, phoneMode);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "loadDomain: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * The phone number is used only when the email is empty; the code goes to whichever was given.
     */
    @Override
    public void submitReset(final String domain, final String email, final String phoneNumber) {
        Log.d(TAG, "submitReset: domain={}, email={}, phone={}", domain, email, phoneNumber);
        showProgress();
        final boolean isPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber);
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.showVerificationSent(domain, isPhone ? phoneNumber : email, isPhone);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "submitReset: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showVerificationError(errorCode, message);
                }
            }
        };
        if (isPhone) {
            loginInteractor.fetchCodeByPhone(domain, null, phoneNumber, null, 2, callback);
        } else {
            loginInteractor.fetchCodeByEmail(domain, null, email, null, 2, callback);
        }
    }

    @Override
    public boolean isSwitchAvailable() {
        return switchAvailable;
    }

    @Override
    public boolean isPhoneMode() {
        return phoneMode;
    }
}
