/*
 * Drives a login screen through two stages. First it requests a sign-in or sign-up code for an
 * email. Then it turns a returned access token into a linked session. startSignIn,
 * startRegistration and resendVerificationCode send the code request, and checkAccount verifies
 * it. signInWithAccount, signUpWithNewAccount and registerWithDetails obtain the token, which
 * handleAuthResult routes to a direct link, an account bind, or an already-logged-in dialog.
 * Callbacks check the shared view field before touching the screen, and most request callbacks
 * answer error code 3000 by passing retryAfterDelay a runnable that repeats the same call.
 */
package app.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ResponseData;

import app.binder.model.AccountEntity;
import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.AuthService;
import app.deeplink.DelayedReadyTask;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import config.AppConfig;
import setup.DomainOptions;

class LoginPresenterImpl implements LoginPresenter {
    private static final String TAG = "c0";
    /**
     * Sent with code requests and with the sign-in request; loadUserProfile uses its own argument
     * instead.
     */
    private String clientId;

    @NonNull
    private Group2 account;
    /**
     * Obtained once from InteractorFactory and used for every code, verification, sign-in,
     * registration and profile request.
     */
    private final AuthService loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    @NonNull
    private final String ownerId;
    /**
     * Set only by the first constructor and sent only by the sign-up branch of loginWithAccount.
     */
    private String secret;
    /**
     * Set only by the second constructor and passed to register by registerWithDetails.
     */
    private String userName;
    /**
     * Set only by the second constructor; registerWithDetails reads its email and phone, so it
     * needs an instance built that way.
     */
    private GroupMember user;
    /**
     * Package-private so RetryLoginCallback can reach it. It is null before attachView and after
     * cleanup, and screen updates check for that.
     */
    LoginView view;
    /**
     * Chooses the sign-up or sign-in variant of each interactor call and what success shows.
     * startRegistration sets it, and startSignIn and updateEmail clear it.
     */
    private boolean signUp;
    private String email;

    /**
     * Used for the email-code flow. user and userName stay null here, so registerWithDetails
     * cannot run on such an instance.
     */
    LoginPresenterImpl(@Nullable String ownerId, @Nullable String clientId, @Nullable String secret, @NonNull String email, boolean isSignUp) {
        this.account = SessionManager.getInstance().getSessionInfo().getGroup();
        this.ownerId = ownerId;
        this.clientId = clientId;
        this.secret = secret;
        this.email = email;
        this.signUp = isSignUp;
    }

    /**
     * Used for registering an existing member. email and secret stay null, and signUp starts
     * false.
     */
    LoginPresenterImpl(@Nullable String ownerId, String userName, @NonNull GroupMember groupMember, String clientId) {
        this.account = SessionManager.getInstance().getSessionInfo().getGroup();
        this.ownerId = ownerId;
        this.userName = userName;
        this.user = groupMember;
        this.clientId = clientId;
    }

    /**
     * Asks the user to log out before the new token is used. With no attached view or activity it
     * returns silently and leaves the token unused. Log Out goes to logOutPreviousAccount and
     * Cancel goes to onLogoutCancelled.
     */
    private void showAlreadyLoggedInDialog(@Nullable final AccountEntity account, @NonNull final String credential) {
        LoginView view = this.view;
        final Activity activity = view == null ? null : view.getActivity();
        if (activity == null) {
            return;
        }
        // Decides how the token is used after logout. Removing the last account links the token
        // directly, while replacing an account or removing another one binds the token as an
        // account.
        final AccountManager.AccountOperationListener listener = new AccountManager.AccountOperationListener() {
            @Override // com.belrazo.mepsdk.account.AccountManager.AccountOperationListener
            public void onError(int errorCode, String errorMessage) {
                if (LoginPresenterImpl.this.view == null) {
                    return;
                }
                LoginPresenterImpl.this.view.showGeneralError();
            }

            @Override // com.belrazo.mepsdk.account.AccountManager.AccountOperationListener
            public void onLastAccountRemoved(AccountEntity removedAccount) {
                LoginPresenterImpl.this.loginWithCredential(credential);
            }

            @Override // com.belrazo.mepsdk.account.AccountManager.AccountOperationListener
            public void onAccountReplaced(AccountEntity accountRemoved, AccountEntity accountAdded) {
                LoginPresenterImpl.this.bindAccount(credential);
            }

            @Override // com.belrazo.mepsdk.account.AccountManager.AccountOperationListener
            public void onOtherAccountRemoved(AccountEntity removedAccount) {
                LoginPresenterImpl.this.bindAccount(credential);
            }
        };
        UiUtils.showAlertDialog(activity, R.string.You_Are_Already_Logged_In, R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account, R.string.Log_Out, (dialog, which) -> {
            LoginPresenterImpl.this.logOutPreviousAccount(account, listener, credential, dialog, which);
        }, R.string.Cancel, (dialog, which) -> {
            LoginPresenterImpl.this.onLogoutCancelled(dialog, which);
        }, false);
    }

    /**
     * Requests a code for the stored email from the sign-up or sign-in endpoint, chosen by the
     * signUp field.
     */
    private void submitCredentials() {
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    LoginPresenterImpl.this.view.onVerificationDone();
                    // On success, sign-up shows its success message, while sign-in only closes the
                    // login screen.
                    if (LoginPresenterImpl.this.signUp) {
                        LoginPresenterImpl.this.view.showSignUpSuccess();
                    } else {
                        LoginPresenterImpl.this.view.dismissLogin();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    // 3000 schedules this same request again through the view; 413 shows the
                    // rate-limit message instead of the general error.
                    if (code == 3000) {
                        LoginPresenterImpl.this.view.retryAfterDelay(() -> {
                            retry();
                        });
                    } else if (code == 413) {
                        LoginPresenterImpl.this.view.showRateLimited();
                    } else {
                        LoginPresenterImpl.this.view.showGeneralError();
                    }
                    // dismissLogin runs after every error branch, including after a retry has been
                    // scheduled.
                    LoginPresenterImpl.this.view.dismissLogin();
                }
            }

            private void retry() {
                LoginPresenterImpl.this.submitCredentials();
            }
        };
        if (this.signUp) {
            this.loginInteractor.requestSignUpCode(this.ownerId, null, this.email, this.clientId, 1, callback);
        } else {
            this.loginInteractor.requestSignInCode(this.ownerId, null, this.email, this.clientId, 1, callback);
        }
    }

    /**
     * Sends the request chosen by the signUp argument and hands the returned access token to
     * handleAuthResult. The sign-up branch sends the secret field and countryCode, and the sign-in
     * branch sends clientId in that place. Progress is shown by the public callers, so retries
     * from this callback do not show it again.
     */
    private void loginWithAccount(final boolean signUp, final String firstName, final String lastName, final String phoneNumber, final String countryCode, final String captcha, final String password) {
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                }
                // handleAuthResult is posted to the main handler rather than called inline, and it
                // runs even when the view has been cleared.
                AppExecutors.mainHandler().post(() -> {
                    handleResult(result);
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(LoginPresenterImpl.TAG, "onError(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                if (LoginPresenterImpl.this.view == null) {
                    return;
                }
                LoginPresenterImpl.this.view.hideProgress();
                // For 409 the stored email fills the email slot when signing in and the phone slot
                // when signing up; this reads the signUp field, not the signUp argument.
                if (errorCode == 409) {
                    LoginPresenterImpl.this.view.showEmailConflict(LoginPresenterImpl.this.signUp ? null : LoginPresenterImpl.this.email, LoginPresenterImpl.this.signUp ? LoginPresenterImpl.this.email : null);
                } else if (errorCode == 2086) {
                    LoginPresenterImpl.this.view.showConflict();
                } else if (errorCode == 2070) {
                    LoginPresenterImpl.this.view.showAccountNotFound();
                } else if (errorCode == 3000) {
                    // The retry repeats the call with identical arguments, so the view's delay
                    // sets the pace of repeated attempts.
                    LoginPresenterImpl.this.view.retryAfterDelay(() -> {
                        retryWithAccount(signUp, firstName, lastName, phoneNumber, countryCode, captcha, password);
                    });
                } else {
                    LoginPresenterImpl.this.view.showGeneralError();
                }
            }

            private void handleResult(String accessToken) {
                LoginPresenterImpl.this.handleAuthResult(accessToken);
            }

            private void retryWithAccount(boolean signUp, String firstName, String lastName, String phoneNumber, String countryCode, String captcha, String password) {
                LoginPresenterImpl.this.loginWithAccount(signUp, firstName, lastName, phoneNumber, countryCode, captcha, password);
            }
        };
        if (signUp) {
            this.loginInteractor.signUpWithAccount(this.ownerId, this.email, this.signUp, firstName, lastName, phoneNumber, countryCode, this.secret, captcha, callback);
        } else {
            this.loginInteractor.signInWithAccount(this.ownerId, this.email, this.signUp, firstName, lastName, phoneNumber, this.clientId, captcha, callback);
        }
    }

    /**
     * Worked cases with multi-account enabled. With account check off, the token is linked
     * directly. With it on, an ownerId matching no stored account goes to bindAccount, and a
     * matching one shows the dialog. Without multi-account, an already linked client shows the
     * dialog with no account; otherwise the token is linked.
     */
    private void handleAuthResult(@NonNull String accessToken) {
        if (AppConfig.isMultiAccountEnabled()) {
            AccountEntity account = AccountManager.getInstance().findAccountByDomainOrAlias(this.ownerId);
            if (!AppConfig.isAccountCheckEnabled()) {
                loginWithCredential(accessToken);
            } else if (account == null) {
                bindAccount(accessToken);
            } else {
                showAlreadyLoggedInDialog(account, accessToken);
            }
        } else if (MepClient.isLinked()) {
            showAlreadyLoggedInDialog(null, accessToken);
        } else {
            loginWithCredential(accessToken);
        }
    }

    /**
     * Adds or reuses an account for ownerId with the token, then switches to it online. The view
     * gets onSignedIn(true) only after both steps succeed, and a failure at either step hides
     * progress and shows the general error.
     */
    private void bindAccount(@NonNull final String credential) {
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        AccountManager.getInstance().addOrReuseAccount(this.ownerId, credential, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                AccountManager.getInstance().switchAccountOnline(account, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (LoginPresenterImpl.this.view == null) {
                            return;
                        }
                        LoginPresenterImpl.this.view.hideProgress();
                        LoginPresenterImpl.this.view.onSignedIn(true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (LoginPresenterImpl.this.view == null) {
                            return;
                        }
                        LoginPresenterImpl.this.view.hideProgress();
                        LoginPresenterImpl.this.view.showGeneralError();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (LoginPresenterImpl.this.view == null) {
                    return;
                }
                LoginPresenterImpl.this.view.hideProgress();
                LoginPresenterImpl.this.view.showGeneralError();
            }
        });
    }

    /**
     * Re-reads the multi-account setting when the button is pressed. With it on, the given account
     * is logged out and the listener continues. With it off, the client is unlinked, and
     * RetryLoginCallback links the token once unlinking succeeds.
     */
    private void logOutPreviousAccount(AccountEntity account, AccountManager.AccountOperationListener listener, String credential, DialogInterface dialog, int which) {
        if (AppConfig.isMultiAccountEnabled()) {
            AccountManager.getInstance().logoutAccount2(account, listener);
        } else {
            MepClient.unlink(new RetryLoginCallback(this, credential));
        }
    }

    /**
     * Cancelling only tells the view; the token is dropped.
     */
    private void onLogoutCancelled(DialogInterface dialog, int which) {
        LoginView view = this.view;
        if (view == null) {
            return;
        }
        view.cancelLogin();
    }

    /**
     * Package-private and final so RetryLoginCallback can call it. It sets up the domain for
     * ownerId, then waits until DelayedReadyTask is ready before linking with the token. Success
     * reports onSignedIn(false).
     */
    final void loginWithCredential(@NonNull final String credential) {
        ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override // com.belrazo.sdk.common.ApiCallback
            public void onCompleted(Void result) {
                if (LoginPresenterImpl.this.view == null) {
                    return;
                }
                LoginPresenterImpl.this.view.hideProgress();
                LoginPresenterImpl.this.view.onSignedIn(false);
            }

            @Override // com.belrazo.sdk.common.ApiCallback
            public void onError(int errorCode, String errorMessage) {
                if (LoginPresenterImpl.this.view == null) {
                    return;
                }
                LoginPresenterImpl.this.view.hideProgress();
                // A 3000 retry reruns this whole method, so the domain is set up again before the
                // next link attempt.
                if (errorCode == 3000) {
                    LoginPresenterImpl.this.view.retryAfterDelay(() -> {
                        retryLogin(credential);
                    });
                } else {
                    LoginPresenterImpl.this.view.showGeneralError();
                }
            }

            private void retryLogin(String retryCredential) {
                LoginPresenterImpl.this.loginWithCredential(retryCredential);
            }
        };
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        MepClient.setupDomain2(this.ownerId, DomainOptions.create());
        new DelayedReadyTask() {
            @Override // app.deeplink.DelayedReadyTask
            protected void onReady() {
                MepClient.linkWithAt(credential, callback);
            }
        }.runWhenReady();
    }

    @Override // app.login.LoginPresenter
    public void signUpWithNewAccount(@Nullable String countryCode, @NonNull String lastName, String secret, String phoneNumber, @NonNull String firstName, @NonNull String password) {
        // Progress is shown here because loginWithAccount does not show it itself.
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        loginWithAccount(true, firstName, lastName, secret, phoneNumber, countryCode, password);
    }

    @Override // app.login.LoginPresenter
    public void resendVerificationCode() {
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    LoginPresenterImpl.this.view.dismissVerification();
                    if (LoginPresenterImpl.this.signUp) {
                        LoginPresenterImpl.this.view.showSignUpSuccess();
                    } else {
                        LoginPresenterImpl.this.view.showSignInScreen();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    if (code == 3000) {
                        LoginPresenterImpl.this.view.retryAfterDelay(() -> {
                            retry();
                        });
                    } else {
                        LoginPresenterImpl.this.view.showGeneralError();
                    }
                    LoginPresenterImpl.this.view.dismissVerification();
                    LoginPresenterImpl.this.view.dismissLogin();
                }
            }

            private void retry() {
                LoginPresenterImpl.this.resendVerificationCode();
            }
        };
        if (this.signUp) {
            this.loginInteractor.requestSignUpCode(this.ownerId, null, this.email, this.clientId, 1, callback);
        } else {
            this.loginInteractor.requestSignInCode(this.ownerId, null, this.email, this.clientId, 1, callback);
        }
    }

    @Override // app.login.LoginPresenter
    public void startRegistration(@NonNull String email) {
        // Both fields must be set before submitCredentials, which reads them to pick the endpoint
        // and address.
        this.signUp = true;
        this.email = email;
        submitCredentials();
    }

    @Override // app.login.LoginPresenter
    public void registerWithDetails(@NonNull String firstName, @NonNull String lastName, String phoneNumber, @Nullable String captcha, @NonNull String password) {
        String userEmail = this.user.getEmail();
        String userPhone = this.user.getPhoneNumber();
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                TextUtils.isEmpty(userEmail);
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                }
                AppExecutors.mainHandler().post(() -> {
                    handleResult(result);
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(LoginPresenterImpl.TAG, "onError(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    if (errorCode == 3000) {
                        LoginPresenterImpl.this.view.retryAfterDelay(() -> {
                            retryRegistration(firstName, lastName, phoneNumber, captcha, password);
                        });
                    } else if (errorCode == 2070) {
                        LoginPresenterImpl.this.view.showAccountNotFound();
                    } else if (errorCode == 409) {
                        LoginPresenterImpl.this.view.showEmailConflict(userEmail, userPhone);
                    } else {
                        LoginPresenterImpl.this.view.showGeneralError();
                    }
                }
            }

            private void handleResult(String accessToken) {
                LoginPresenterImpl.this.handleAuthResult(accessToken);
            }

            private void retryRegistration(String firstName, String lastName, String phoneNumber, String captcha, String password) {
                LoginPresenterImpl.this.registerWithDetails(firstName, lastName, phoneNumber, captcha, password);
            }
        };
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        // userEmail and userPhone come from the member, not from the email field.
        this.loginInteractor.register(this.ownerId, userEmail, userPhone, firstName, this.userName, lastName, phoneNumber, captcha, null, callback);
    }

    @Override // com.belrazo.binder.ui.base.Presenter
    public void setData(Void data) {
        Callback<Group2> callback = new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 account) {
                if (account != null) {
                    LoginPresenterImpl.this.account = account;
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        if (TextUtils.isEmpty(this.ownerId)) {
            SessionManager.getInstance().getSessionInfo().fetchGroup(callback);
        } else {
            SessionManager.getInstance().getSessionInfo().fetchGroupByDomain(this.ownerId, callback);
        }
    }

    @Override // app.login.LoginPresenter
    public void checkAccount(@NonNull final String email) {
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        Callback<GroupMember> callback = new Callback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember accountInfo) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    // A null member and an inactive member both go to showUserInfo. A registered
                    // member proceeds in the current mode. Any other member is reported as an
                    // email conflict, filled the same way as in loginWithAccount.
                    if (accountInfo == null) {
                        LoginPresenterImpl.this.view.showUserInfo(accountInfo);
                    } else if (accountInfo.isRegistered()) {
                        LoginPresenterImpl.this.view.navigateAfterLogin(LoginPresenterImpl.this.signUp);
                    } else if (accountInfo.isInactive()) {
                        LoginPresenterImpl.this.view.showUserInfo(accountInfo);
                    } else {
                        LoginPresenterImpl.this.view.showEmailConflict(LoginPresenterImpl.this.signUp ? null : LoginPresenterImpl.this.email, LoginPresenterImpl.this.signUp ? LoginPresenterImpl.this.email : null);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (LoginPresenterImpl.this.view != null) {
                    LoginPresenterImpl.this.view.hideProgress();
                    // 400 and 2070 set progress steps 100 and 200 without an error message, while
                    // 3000 and all other errors reset the step to 0.
                    if (code == 400) {
                        LoginPresenterImpl.this.view.setProgressStep(100);
                    } else if (code == 2070) {
                        LoginPresenterImpl.this.view.setProgressStep(200);
                    } else if (code == 3000) {
                        LoginPresenterImpl.this.view.retryAfterDelay(() -> {
                            retryCheckAccount(email);
                        });
                        LoginPresenterImpl.this.view.setProgressStep(0);
                    } else {
                        LoginPresenterImpl.this.view.showGeneralError();
                        LoginPresenterImpl.this.view.setProgressStep(0);
                    }
                }
            }

            private void retryCheckAccount(String email) {
                LoginPresenterImpl.this.checkAccount(email);
            }
        };
        if (this.signUp) {
            this.loginInteractor.verifySignUpCode(this.ownerId, null, this.email, email, callback);
        } else {
            this.loginInteractor.verifySignInCode(this.ownerId, null, this.email, email, callback);
        }
    }

    @Override // app.login.LoginPresenter
    public void startSignIn(@NonNull String email) {
        // Clears sign-up mode before submitCredentials reads it, so the sign-in endpoint is used.
        this.signUp = false;
        this.email = email;
        submitCredentials();
    }

    @Override // app.login.LoginPresenter
    public boolean isPasswordExpired() {
        // Inverts the group's flag, so this is true whenever editing the client name is not
        // disabled.
        return !this.account.isEditingClientNameDisabled();
    }

    @Override // app.login.LoginPresenter
    public void updateEmail(@NonNull String email) {
        // Stores the address and forces sign-in mode without sending a request; later
        // resendVerificationCode and checkAccount calls use both values.
        this.email = email;
        this.signUp = false;
    }

    @Override // app.login.LoginPresenter
    public boolean isTwoFactorEnabled() {
        // Reports the group's password-show-button flag from whichever group is currently held.
        return this.account.isPasswordShowButtonEnabled();
    }

    @Override // app.login.LoginPresenter
    public void signInWithAccount(@Nullable String captcha, @NonNull String lastName, String phoneNumber, @NonNull String firstName, @NonNull String password) {
        BaseView view = this.view;
        if (view != null) {
            view.showProgress();
        }
        loginWithAccount(false, firstName, lastName, phoneNumber, null, captcha, password);
    }

    @Override // com.belrazo.binder.ui.base.Presenter
    public void detachView() {
    }

    @Override // com.belrazo.binder.ui.base.Presenter
    public void cleanup() {
        // Once view is cleared, pending callbacks skip their screen updates, but loginWithAccount
        // and registerWithDetails still pass a token on to handleAuthResult.
        this.view = null;
    }

    @Override // app.login.LoginPresenter
    public boolean isAccountLocked() {
        return this.account.isPhoneNumberSignUpEnabled();
    }

    @Override // app.login.LoginPresenter
    public boolean isGuestUser() {
        return this.account.isIgnoreEmailVerification();
    }

    @Override // app.login.LoginPresenter
    public void loadUserProfile(String clientId) {
        this.loginInteractor.fetchUserProfile(clientId, new Callback<ResponseData>() {
            @Override
            public void onCompleted(ResponseData responseData) {
                if (responseData == null || LoginPresenterImpl.this.view == null) {
                    return;
                }
                LoginPresenterImpl.this.view.showUserProfile(responseData);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override // app.login.LoginPresenter
    public boolean isNewUser() {
        // Reflects the current mode, which startRegistration, startSignIn and updateEmail change.
        return this.signUp;
    }

    @Override // app.login.LoginPresenter
    public boolean isSsoUser() {
        return this.account.isPhoneSignUpPrimary();
    }

    @Override // com.belrazo.binder.ui.base.Presenter
    public void attachView(LoginView view) {
        this.view = view;
    }

    @Override // app.login.LoginPresenter
    public String getDisplayName() {
        return this.account.getOrgBrandName();
    }
}
