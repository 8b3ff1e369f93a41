/*
 * Presenter that asks the login interactor to send a verification code to an email or a phone,
 * then sends the new email or phone and its code to the account service. Each request shows
 * progress on the attached view. Its callback then hides progress and reports success or an error
 * code. The view is the only mutable state: attachView sets it, and detachView and cleanup clear
 * it. Every callback checks it for null, so results that arrive after detaching are dropped.
 */
package profile.contact;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.callback.AuthService;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public final class EditContactPresenterImpl implements EditContactPresenter {
    private static final String TAG = "d";
    private final AuthService loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    private final BinderController accountService = ProfileInteractorImpl.getInstance();
    /**
     * Set only between attachView and detachView or cleanup, and read from asynchronous callbacks,
     * hence the null checks.
     */
    private EditContactView view;

    @Override
    public void requestVerificationCode(String email, String phoneNum) {
        Log.d(TAG, "fetchVerificationCode() email={}, phoneNum={}", email, phoneNum);
        if (view != null) {
            view.showProgress();
        }

        // Phone is chosen only when email is empty and phoneNum is not. For example, a null email
        // with a phone number takes the phone path, while both filled or both empty take the email
        // path.
        final boolean isPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNum);
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void noused) {
                Log.d(TAG, "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // Passes back whichever contact the code was sent to, so the view opens code
                    // entry for that same value.
                    view.showVerificationCode(isPhone ? phoneNum : email, isPhone);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.showFetchError(errorCode);
                }
            }
        };
        if (!isPhone) {
            loginInteractor.requestEmailVerificationCode(null, null, email, null, 2, callback);

        } else {
            loginInteractor.requestPhoneVerificationCode(null, null, phoneNum, null, 2, callback);
        }
    }

    @Override
    public void updateEmail(String email, @Nullable String verificationCode) {
        if (view != null) {
            view.showProgress();
        }
        // If accountService is null, no request is made and the progress shown above stays
        // visible.
        if (accountService != null) {
            // The new email and the optional code go to changeRole. Success finishes the view with
            // a result, and failure passes on only the error code.
            accountService.changeRole(email, verificationCode, new Callback<Void>() {
                @Override
                public void onCompleted(Void noused) {
                    if (view != null) {
                        view.hideProgress();
                        view.finishWithResult();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (view != null) {
                        view.hideProgress();
                        view.showUpdateError(i);
                    }
                }
            });
        }
    }

    @Override
    public void updatePhone(String phoneNum, @Nullable String verificationCode) {
        if (view != null) {
            view.showProgress();
        }
        if (accountService != null) {
            // Same flow as updateEmail, but the phone number and code go to addTag.
            accountService.addTag(phoneNum, verificationCode, new Callback<Void>() {
                @Override
                public void onCompleted(Void noused) {
                    if (view != null) {
                        view.hideProgress();
                        view.finishWithResult();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (view != null) {
                        view.hideProgress();
                        view.showUpdateError(i);
                    }
                }
            });
        }
    }

    @Override
    public void attachView(EditContactView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }
}
