/*
 * Screen-side callbacks the login presenter drives: progress and step display, navigation after
 * sign-in or verification, and specific error messages.
 */
package app.login;

import api.ResponseData;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.GroupMember;

import com.belrazo.binder.ui.base.BaseView;

public interface LoginView extends BaseView {
    void cancelLogin();

    void dismissLogin();

    void dismissVerification();

    Activity getActivity();

    void navigateAfterLogin(boolean signUp);

    /**
     * The presenter passes true after binding an added or reused account, and false after linking
     * the token directly.
     */
    void onSignedIn(boolean accountSwitched);

    void onVerificationDone();

    /**
     * The runnable repeats the failed request with its original arguments.
     */
    void retryAfterDelay(@NonNull Runnable runnable);

    void setProgressStep(int step);

    void showAccountNotFound();

    void showConflict();

    void showEmailConflict(@Nullable String email, @Nullable String phone);

    void showGeneralError();

    void showRateLimited();

    void showSignInScreen();

    void showSignUpSuccess();

    void showUserInfo(@Nullable GroupMember groupMember);

    void showUserProfile(@NonNull ResponseData responseData);
}
