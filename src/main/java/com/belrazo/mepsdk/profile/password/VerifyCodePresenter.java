/*
 * Runs the network calls behind the verification-code screen through an AuthService from
 * InteractorFactory and reports each outcome to the attached SignUpView. The two factory methods
 * fix it to email or phone mode, and isRegistrationOpen reports phone mode. Each request first
 * shows progress. Its callback then hides progress and calls view methods in a set order, and does
 * nothing when view is null.
 */
package com.belrazo.mepsdk.profile.password;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.GroupMember;
import app.callback.Callback;
import app.callback.AuthService;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import passwordreset.SignUpPresenter;
import passwordreset.SignUpView;

import java.util.List;

final class VerifyCodePresenter extends BasePresenter<SignUpView, Void> implements SignUpPresenter {
    private static final String TAG = "h";

    private final String email;
    private final String phone;
    private final String qrToken;
    /**
     * A separate interactor is made for each presenter instance.
     */
    private final AuthService loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();

    private String domain;
    private boolean isPhone = false;

    private VerifyCodePresenter(String domain, @Nullable String email, @Nullable String phone, @Nullable String qrToken) {
        this.domain = domain;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;

        // Phone mode only when no email was given
        this.isPhone = TextUtils.isEmpty(this.email) && !TextUtils.isEmpty(this.phone);
    }

    @Override
    public void registerByEmail(String domain, String email, String phone) {
        Log.d(TAG, "fetchGlobalVerificationCode(), domain={}, email={}, phoneNumber={}", domain, email, phone);
        if (view != null) {
            view.showProgress();
        }
        loginInteractor.fetchGlobalVerificationCode(domain, email, phone, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                Log.d(TAG, "fetchGlobalVerificationCode() onComplete");
                if (view != null) {
                    view.hideProgress();
                    view.showSuccess();
                    view.showSignUpForm();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchGlobalVerificationCode() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    // 3000: no network connection
                    if (errorCode == 3000) {
                        view.showEmailForm();
                    } else {
                        view.showServerError(errorCode);
                    }
                    view.showSuccess();
                    view.showConfirmDialog();
                }
            }
        });
    }

    @Override
    public void registerWithDetails(String domain, String email, String phone, String code, String deviceId) {
        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber(), domain={}, email={}, phoneNumber={}, appId={}", domain, email, phone, deviceId);
        if (view != null) {
            view.showProgress();
        }

        loginInteractor.lookUpOrgsByEmailOrPhoneNumber(domain, email, phone, code, deviceId, new Callback<List<String>>() {
            @Override
            public void onCompleted(List<String> orgs) {
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.showCountries(orgs);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "lookUpOrgsByEmailOrPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                if (view == null) {
                    return;
                }

                view.hideProgress();
                // Inputs are unlocked before the specific handling. 400 shows the incorrect-code
                // message, 2070 shows the expired-code message, 3000 shows the no-internet dialog
                // plus the error state, and any other code shows the server-error dialog plus the
                // error state.
                view.showTermsDialog();
                if (errorCode == 400) {
                    view.showVerifyPage();
                } else if (errorCode == 2070) {
                    view.hideSignUpForm();
                } else if (errorCode == 3000) {
                    view.showEmailForm();
                    view.showPhoneForm();
                } else {
                    view.showServerError(errorCode);
                    view.showPhoneForm();
                }
            }
        });
    }

    @Override
    public void showSignUpMessage(String code) {
        if (view != null) {
            view.showProgress();
        }
        Callback<GroupMember> callback = new Callback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember member) {
                Log.d(TAG, "verifyCode() onCompleted, member={}", member);
                if (view != null) {
                    view.hideProgress();
                    view.showCountryCode(code, member);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "verifyCode() onError, errorCode={}, message={}", errorCode, message);
                if (view == null) {
                    return;
                }

                view.hideProgress();
                view.showTermsDialog();
                if (errorCode == 400) {
                    view.showVerifyPage();
                } else if (errorCode == 2070) {
                    view.hideSignUpForm();
                } else if (errorCode == 3000) {
                    view.showEmailForm();
                    view.showPhoneForm();
                } else {
                    view.showServerError(errorCode);
                    view.showPhoneForm();
                }
            }
        };

        // Email is checked first; each factory method fills only one of the two fields.
        if (!TextUtils.isEmpty(email)) {
            Log.d(TAG, "verifyCode(), email={}", email);
            loginInteractor.verifyEmailCode(domain, null, email, code, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            Log.d(TAG, "verifyCode(), phoneNumber={}", phone);
            loginInteractor.verifyPhoneCode(domain, null, phone, code, callback);
        }
    }

    @Override
    public void showRegistrationError(int action) {
        if (view != null) {
            view.showProgress();
        }
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (view == null) {
                    return;
                }

                view.hideProgress();
                view.showSuccess();
                view.showSignUpForm();
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view == null) {
                    return;
                }

                view.hideProgress();
                if (errorCode == 3000) {
                    view.showEmailForm();
                } else {
                    view.showServerError(errorCode);
                }
                view.showSuccess();
                view.showConfirmDialog();
            }
        };

        if (!TextUtils.isEmpty(email)) {
            loginInteractor.requestEmailVerificationCode(domain, null, email, qrToken, action, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            loginInteractor.requestPhoneVerificationCode(domain, null, phone, qrToken, action, callback);
        }
    }

    static VerifyCodePresenter createWithEmail(String domain, @NonNull String email, @Nullable String qrToken) {
        return new VerifyCodePresenter(domain, email, null, qrToken);
    }

    static VerifyCodePresenter createWithPhone(String domain, @NonNull String phone, @Nullable String qrToken) {
        return new VerifyCodePresenter(domain, null, phone, qrToken);
    }

    /**
     * True only in phone mode, that is, when the presenter was built with a phone number and no
     * email.
     */
    @Override
    public boolean isRegistrationOpen() {
        return isPhone;
    }

    @Override
    public void attachView(SignUpView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }
}
