/*
 * Drives a login screen's view through domain checks, portal loading and several sign-in paths,
 * reporting progress and errors back to the attached view. setData must run before loginWithEmail
 * or loginWithPhone, since those hand a LoginTask or PhoneLoginTask to the ConnectionHelper it
 * creates. Each task syncs the session's current group and then links the account through the SDK,
 * and the result lands in a callback built here. loginWithAccessToken, checkDomain,
 * loadPortalConfig and startVerification call the SDK or session directly, without the helper.
 * checkDomain chains into loadPortalConfig on success, which caches the fetched group that the
 * four capability queries read before falling back to the session's current group. Every view call
 * inside a callback is guarded by a null check, so responses that arrive after detachView are
 * dropped.
 */
package com.belrazo.mepwl.login;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.helper.ConnectionHelper;
import app.binder.model.AccountEntity;
import app.binder.model.Group2;
import app.board.SessionManager;
import setup.DomainOptions;

public class LoginPresenterImpl extends BasePresenter<LoginView, String>
        implements LoginPresenter, ConnectionHelper.ConnectionListener {
    private static final String TAG = "m";

    /**
     * Exists only between setData and detachView; the email and phone logins need it to hand over
     * their tasks.
     */
    private ConnectionHelper connectionHelper;
    /**
     * Last non-null group fetched by loadPortalConfig. It is never cleared, so it outlives
     * detachView and a later failed fetch until another non-null group replaces it.
     */
    private Group2 groupObject;

    @Override
    public void attachView(LoginView view) {
        super.attachView(view);
        // Assigned again after the base call so that the callbacks below, which read view
        // directly, see this view.
        this.view = view;
    }

    /**
     * Cancels queued tasks and drops the helper. loginWithEmail and loginWithPhone then return at
     * once until setData runs again.
     */
    @Override
    public void detachView() {
        if (connectionHelper != null) {
            connectionHelper.cancelTask();
            connectionHelper = null;
        }
        view = null;
    }

    @Override
    public void setData(String host) {
        // The host argument is not read; a new helper replaces any previous one.
        connectionHelper = new ConnectionHelper(this, 100);
    }

    @Override
    public void loginWithAccessToken(String baseDomain, String userId, String refreshToken, boolean showProgress) {
        // Unlike the email and phone logins, this path doesn't need setData first: it calls the
        // SDK directly instead of going through the connection helper.
        if (view != null && showProgress) {
            view.showProgress();
        }
        Log.d(TAG, "login: baseDomain={}, user={}", baseDomain, userId);
        // An empty or null domain skips reconfiguring the SDK, so the link uses whatever domain
        // was set up before.
        if (!TextUtils.isEmpty(baseDomain))
            MepClient.setupDomain2(baseDomain, DomainOptions.create());
        final String domain = baseDomain;
        final String user = userId;
        String token = refreshToken;
        // The refresh token goes to the SDK unchanged, and on success the same token is given back
        // to the view along with the domain and user.
        MepClient.linkWithAt(token, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "onCompleted()");
                if (view != null) {
                    view.hideProgress();
                    view.showLoginInfo(domain, user, refreshToken);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view == null)
                    return;
                // For 3000 only the spinner is hidden. For 6 the token error is shown. Any other
                // code goes to showLoginError.
                if (errorCode == 3000) {
                    view.hideProgress();
                } else if (errorCode == 6) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                } else {
                    view.hideProgress();
                    view.showLoginError(errorCode, false);
                }
            }
        });
    }

    @Override
    public void loginWithEmail(String baseDomain, String ssoToken, String companyId, String deviceId, String mfaToken,
                           boolean showProgress) {
        // Before setData or after detachView this returns silently, with no progress and no
        // callback.
        if (connectionHelper == null) {
            return;
        }
        if (view != null && showProgress) {
            view.showProgress();
        }
        final String domain = baseDomain;
        final String ssoTk = ssoToken;
        final String coId = companyId;
        Log.i(TAG, "login: baseDomain={}", baseDomain);
        if (!TextUtils.isEmpty(baseDomain))
            MepClient.setupDomain2(baseDomain, DomainOptions.create());

        // Success only hides the spinner and puts the view into its loading state; nothing else
        // here reacts to a successful link.
        ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "onCompleted()");
                if (view != null) {
                    view.hideProgress();
                    view.setLoading(true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view == null)
                    return;
                if (errorCode == 3000) {
                    view.hideProgress();
                } else if (errorCode == 2087) {
                    view.hideProgress();
                    view.showVerification(domain, ssoTk, null, coId, message);
                } else {
                    view.hideProgress();
                    view.showLoginError(errorCode, false);
                }
            }
        };
        // The task's email, password, verifyCode and mfaToken slots receive ssoToken, companyId,
        // deviceId and mfaToken in that order, and LoginTaskCallback passes them on in the same
        // positions to linkWithEmail2.
        LoginTask task = new LoginTask(this, null, ssoToken, companyId, deviceId, mfaToken, callback);
        connectionHelper.runWhenConnected(task, null);
    }

    @Override
    public void loginWithPhone(String baseDomain, String userId, String password, String verificationCode, String deviceId) {
        if (connectionHelper == null) {
            return;
        }
        // Progress is always shown here; unlike the other logins there is no showProgress flag.
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "loginWithPhoneNumber: baseDomain={}, phoneNumber={}", baseDomain, userId);
        if (!TextUtils.isEmpty(baseDomain))
            MepClient.setupDomain2(baseDomain, DomainOptions.create());

        final String domain = baseDomain;
        final String phoneNumber = userId;
        // The password parameter is carried as the country code, both into the task and into the
        // verification screen on error 2087.
        final String countryCode = password;
        final String validateCode = verificationCode;
        final String device = deviceId;
        ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "loginWithPhoneNumber onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.setLoading(true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loginWithPhoneNumber onError, errorCode={}, message={}", errorCode, message);
                if (view == null)
                    return;
                if (errorCode == 3000) {
                    view.hideProgress();
                } else if (errorCode == 2087) {
                    view.hideProgress();
                    view.showVerification(domain, null, phoneNumber, countryCode, message);
                } else {
                    view.hideProgress();
                    // Passes true, where every other showLoginError call in this class passes
                    // false.
                    view.showLoginError(errorCode, true);
                }
            }
        };

        // The device id fills the task's mfaToken slot, so it reaches linkWithPhoneNumber2 in that
        // position, after the validate code.
        PhoneLoginTask task = new PhoneLoginTask(this, null, phoneNumber, countryCode, validateCode, device, callback);
        connectionHelper.runWhenConnected(task, null);
    }

    @Override
    public void onConnectStarted() {
    }

    @Override
    public void onConnectResult(boolean isConnected) {
        // Only a failed connection is handled, reported as 3000, the same code that merely hides
        // the spinner when it comes back from a login callback.
        if (!isConnected && view != null) {
            view.hideProgress();
            view.showLoginError(3000, false);
        }
    }

    @Override
    public void onConnectCancelled() {
    }

    @Override
    public void loadPortalConfig(String baseDomain) {
        Log.d(TAG, "fetchGroupObject(), baseDomain={}", baseDomain);
        // The bare domain gets an https scheme before the fetch. Progress is not shown here:
        // checkDomain shows it before chaining in, and both outcomes hide it.
        String domain = "https://" + baseDomain;
        SessionManager.getInstance().getSessionInfo().fetchGroup(domain, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // The cached group is what hasPendingRequest and isSignedIn consult ahead of the
                // session's current group. Without a group the portal is shown with null, as on
                // failure.
                if (group != null) {
                    groupObject = group;
                }
                // showPortal and checkDomainSuccess run on success and failure alike, so an
                // attached view always moves past the domain step once the fetch returns.
                view.showPortal(group);
                view.checkDomainSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showPortal(null);
                    view.checkDomainSuccess();
                }
            }
        });
    }

    @Override
    public boolean hasPendingRequest() {
        if (groupObject != null) {
            return groupObject.hasPendingRequest();
        }
        // Falls back to the session's current group until loadPortalConfig has cached a non-null
        // group; the three queries below follow the same order.
        return SessionManager.getInstance().getSessionInfo().getCurrentGroup().hasPendingRequest();
    }

    @Override
    public boolean isPhoneLoginEnabled() {
        if (groupObject != null) {
            return groupObject.isPhoneNumberSignUpEnabled();
        }
        return SessionManager.getInstance().getSessionInfo().getCurrentGroup().isPhoneNumberSignUpEnabled();
    }

    @Override
    public boolean isPhoneNumberPrimary() {
        if (groupObject != null) {
            return groupObject.isPhoneNumberPrimarySignUp();
        }
        return SessionManager.getInstance().getSessionInfo().getCurrentGroup().isPhoneNumberPrimarySignUp();
    }

    @Override
    public boolean isSignedIn() {
        if (groupObject != null) {
            return groupObject.isSignedIn();
        }
        return SessionManager.getInstance().getSessionInfo().getCurrentGroup().isSignedIn();
    }

    @Override
    public void onIdentityChecked(@NonNull String domain) {
        // Fetches the group only to preload its cover as the logo. A missing group or cover, or
        // any fetch error, does nothing and leaves progress untouched.
        String groupUrl = "https://" + domain;
        SessionManager.getInstance().getSessionInfo().fetchGroup(groupUrl, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group2) {
                if (group2 == null) {
                    return;
                }
                String coverUrl = group2.getCoverUrl();
                if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(coverUrl)) {
                    return;
                }
                String finalUrl;
                if (coverUrl.startsWith("/")) {
                    finalUrl = String.format("https://%s%s", domain, coverUrl);
                } else {
                    finalUrl = String.format("https://%s/%s", domain, coverUrl);
                }
                if (view != null) {
                    view.preloadLogo(finalUrl);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    @Override
    public void startVerification(final String firstName, final String lastName, final String email,
                                  final String countryCode, final String userId, final String password,
                                  final String password2, final boolean isPhoneNumber) {

        // On success the entered fields go back to the sign-up form unchanged.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.showSignUpForm(firstName, lastName, email, countryCode,  userId, password, password2);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showMessage(errorCode);
                }
            }
        };
        if (view != null) {
            view.showProgress();
        }
        // The phone branch sends password and the email branch sends password2 in the same
        // argument position. firstName, userId and the constant 3 are common to both, and the
        // email parameter is not sent.
        if (isPhoneNumber) {
            InteractorFactory.getInstance().makeLoginInteractor().sendPhoneVerificationCode(firstName, userId, password, null, 3, callback);
        } else {
            InteractorFactory.getInstance().makeLoginInteractor().sendEmailVerificationCode(firstName, userId, password2, null, 3, callback);
        }


    }

    @Override
    public void checkDomain(String baseDomain) {
        Log.d(TAG, "checkDomain(), baseDomain={}", baseDomain);
        if (view != null) {
            view.showProgress();
        }
        final String groupUrl = "https://" + baseDomain;
        // Success hands off to loadPortalConfig without hiding the spinner, which stays up until
        // the portal fetch finishes.
        SessionManager.getInstance().getSessionInfo().checkDomain(groupUrl, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                loadPortalConfig(baseDomain);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    // A failure shows the server message and also reports login error 3000, so the
                    // view receives two error calls.
                    view.showError(errorMsg);
                    view.showLoginError(3000, false);
                }
            }
        });
    }

    @Override
    public void logout(@NonNull String domain, AccountManager.AccountOperationListener listener) {
        // If no account matches the domain, only a warning is logged and the listener is never
        // called, so callers must not wait on it in that case.
        final AccountEntity account = AccountManager.getInstance().getAccountByDomain(domain);
        if (account != null) {
            AccountManager.getInstance().logoutAccount2(account, listener);
        } else {
            Log.w(TAG, "logout: account not found!");
        }
    }
}
