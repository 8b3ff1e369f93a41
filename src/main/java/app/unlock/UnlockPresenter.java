/*
 * Drives the unlock screen's sign-in flows against the attached UnlockView. The credential and
 * phone logins set the client domain when one is given, then queue a task on the ConnectionHelper
 * built in setData, which runs it once connected; a failed connection is reported through
 * onConnectResult. loginWithAccessToken links directly without that queue. loginWithAccount only
 * verifies a phone number or email before opening the sign-up form. Each callback that updates the
 * view checks it for null at the moment it fires and skips UI work if it is null.
 */
package app.unlock;

import android.text.TextUtils;

import app.branding.BrandingManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.binder.model.Group2;
import app.chat.CallbackTask;
import setup.DomainOptions;
import app.helper.ConnectionHelper;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

/**
 * 登录Presenter
 */
public class UnlockPresenter extends BasePresenter<UnlockView, String> implements UnlockContract, ConnectionHelper.ConnectionListener {

    /**
     * Created in setData. login and loginWithPhoneNumber queue work on it only when it is
     * non-null, so setData must run before those calls can start a login.
     */
    private ConnectionHelper task;

    @Override
    public void setData(String data) {
        // The listener is this presenter, so connection outcomes arrive in onConnectResult.
        task = new ConnectionHelper(this, 10);

        // Fetches the org summary once connected; a null callback is passed, so nothing here
        // receives the result.
        task.runWhenConnected(new CallbackTask<String, Void>(null) {
            @Override
            public void execute(String data) {
                //获取组织摘要信息
                ProfileInteractorImpl.getInstance().fetchSummary(null, null);
            }
        }, null);
    }

    @Override
    public void loginWithAccount(String domain, String firstName, String lastName, String account, String password, String phoneNumber, String accountCheckKey, boolean isPhone) {
        // Shared by both verification branches. On success the sign-up form gets every input
        // unchanged, including account, which is never sent for verification.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showSignUpForm(domain, firstName, lastName, account, password, phoneNumber, accountCheckKey);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showMessage(errorCode);
                }
            }
        };

        if (view != null) {
            view.showProgress();
        }

        // isPhone picks the check. The phone path sends phoneNumber and the email path sends
        // accountCheckKey, each with the domain and password.
        if (isPhone) {
            InteractorFactory.getInstance().makeLoginInteractor().verifyPhoneNumber(domain, password, phoneNumber, null, 3, callback);
        } else {
            InteractorFactory.getInstance().makeLoginInteractor().verifyEmail(domain, password, accountCheckKey, null, 3, callback);
        }
    }

    @Override
    public void loginWithPhoneNumber(String orgId, String phoneNumber,
                                     String orgToken,
                                     String countryCode,
                                     String accountCheckKey2) {
        if (view != null) {
            view.showProgress();
        }

        Log.i("UnlockingPresenterImpl", "loginWithPhoneNumber: baseDomain={}, phoneNumber", orgId, phoneNumber);

        // TextUtils.isEmpty is true for null or empty, so either leaves the client's current
        // domain in place.
        if (!TextUtils.isEmpty(orgId)) {
            MepClient.setupDomain2(orgId, DomainOptions.create());
        }

        // UnlockingFragment.onSuccess passes the password as orgToken and the client id as
        // countryCode; PhoneLoginTask hands them to linkWithPhoneNumber2 in that order.
        if (task != null) {
            // By the constructor's order, orgToken fills PhoneLoginTask's countryCode field,
            // countryCode fills firstName, and orgId becomes baseDomain, the domain later used for
            // verification.
            task.runWhenConnected(new PhoneLoginTask(this, null, phoneNumber, orgToken, countryCode, orgId), null);
        }
    }

    @Override
    public void login(String domain, String email, String password, String verificationCode, String accountCheckKey2, boolean showProgress) {
        // The flag only controls the spinner; the login is queued either way.
        if (view != null && showProgress) {
            view.showProgress();
        }

        Log.i("UnlockingPresenterImpl", "login: baseDomain={}", domain);

        if (!TextUtils.isEmpty(domain)) {
            MepClient.setupDomain2(domain, DomainOptions.create());
        }

        if (task != null) {
            // verificationCode is stored in LoginTask's firstName field and accountCheckKey2 in
            // lastName, so they become the third and fourth arguments of linkWithEmail2.
            task.runWhenConnected(new LoginTask(this, null, email, password, verificationCode, accountCheckKey2, domain), null);
        }
    }

    @Override
    public void loginWithAccessToken(String domain, String user, String accessToken, boolean showProgress) {
        Log.d("UnlockingPresenterImpl", "login: baserDomain={}, user={}", domain, user);
        if (view != null && showProgress) {
            view.showProgress();
        }

        if (!TextUtils.isEmpty(domain)) {
            MepClient.setupDomain2(domain, DomainOptions.create());
        }

        // Called right away rather than through the ConnectionHelper, so this path does not wait
        // for a connection.
        MepClient.linkWithAt(accessToken, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                if (view != null) {
                    view.hideProgress();
                    // Success hands the view back the same domain, user and token that were passed
                    // in.
                    view.showLoginInfo(domain, user, accessToken);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("UnlockingPresenterImpl", "onError(), errorCode={}, message={}", errorCode, errorMessage);

                if (view != null) {
                    view.hideProgress();
                    // Code 6 (token error) is shown with showError. Every other code goes to
                    // showLoginError.
                    if (errorCode == 6) {
                        view.showError(errorCode, errorMessage);
                    } else {
                        view.showLoginError(errorCode, false);
                    }
                }
            }
        });
    }

    @Override
    public void fetchMockOrgId2() {
        BrandingManager.getInstance().reset();
        //获取组织摘要信息
        ProfileInteractorImpl.getInstance().fetchSummary(null, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                // A null group shows nothing, and errors are only logged, so in either case the
                // view gets no mock id.
                if (group != null && view != null) {
                    view.showMockOrgId(group.getId2());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("UnlockingPresenterImpl", "fetchMockOrgId(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onConnectStarted() {

    }

    @Override
    public void onConnectResult(boolean success) {
        // Only a failed connection reaches the view: progress is hidden and login error 3000 is
        // shown. Success is not handled here.
        if (!success) {
            if (view != null) {
                view.hideProgress();
                view.showLoginError(3000, false);
            }
        }
    }

    @Override
    public void onConnectCancelled() {

    }

    @Override
    public void attachView(UnlockView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Queued phone login. It keeps the presenter and reads presenter.view only when the callback
     * fires.
     */
    static class PhoneLoginTask extends CallbackTask<String, Void> {
        final UnlockPresenter presenter;
        final String phoneNumber;
        final String countryCode;
        final String firstName;
        final String baseDomain;

        PhoneLoginTask(UnlockPresenter presenter, Void outLifeCycle, String phoneNumber, String countryCode, String firstName, String baseDomain) {
            super(outLifeCycle);
            this.presenter = presenter;
            this.phoneNumber = phoneNumber;
            this.countryCode = countryCode;
            this.firstName = firstName;
            this.baseDomain = baseDomain;
        }

        @Override
        public void execute(String data) {
            // Fields go in as phoneNumber, countryCode, firstName. From loginWithPhoneNumber that
            // means the phone number, then orgToken, then the caller's countryCode.
            MepClientInternal.linkWithPhoneNumber2(phoneNumber, countryCode, firstName, null, false, null, null, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void unused) {
                    Log.i("UnlockingPresenterImpl", "loginWithPhoneNumber onCompleted");

                    if (presenter.view != null) {
                        presenter.view.hideProgress();
                        // Success hides progress and puts the view into its loading state; nothing
                        // else from the result is passed on.
                        presenter.view.setLoading(true);
                    }
                }

                @Override
                public void onError(final int errorCode, String errorMessage) {
                    Log.e("UnlockingPresenterImpl", "loginWithPhoneNumber onError, errorCode={}, message={}", errorCode, errorMessage);

                    if (presenter.view != null) {
                        presenter.view.hideProgress();

                        // Code 6 only hides progress. Code 2087 opens verification with the phone
                        // number and country. Other codes disable the field for that code, as in
                        // LoginCallback.
                        if (errorCode != 6) {
                            if (errorCode == 2087) {
                                // From loginWithPhoneNumber, baseDomain is orgId and the fourth
                                // argument is the countryCode field, which holds orgToken.
                                presenter.view.showVerification(baseDomain, null, phoneNumber, countryCode, errorMessage);
                            } else {
                                presenter.view.showLoginError(errorCode, false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Queued email login. Its fields go to linkWithEmail2 in declaration order, and domain is kept
     * only for the verification prompt.
     */
    static class LoginTask extends CallbackTask<String, Void> {
        final UnlockPresenter presenter;
        final String email;
        final String password;
        final String firstName;
        final String lastName;
        final String domain;

        LoginTask(UnlockPresenter presenter, Void outLifeCycle, String email, String password, String firstName, String lastName, String domain) {
            super(outLifeCycle);
            this.presenter = presenter;
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.domain = domain;
        }

        @Override
        public void execute(String data) {
            MepClientInternal.linkWithEmail2(email, password, firstName, lastName, false, null, null, new LoginCallback(this));
        }

        /**
         * Holds the task so error handling can reach the presenter and the task's email, password
         * and domain.
         */
        static class LoginCallback implements ApiCallback<Void> {
            final LoginTask loginTask;

            LoginCallback(LoginTask loginTask) {
                this.loginTask = loginTask;
            }

            @Override
            public void onCompleted(Void unused) {
                Log.i("UnlockingPresenterImpl", "onCompleted()");

                // Same success handling as the phone path.
                if (loginTask.presenter.view != null) {
                    loginTask.presenter.view.hideProgress();
                    loginTask.presenter.view.setLoading(true);
                }
            }

            @Override
            public void onError(final int errorCode, String errorMessage) {
                Log.e("UnlockingPresenterImpl", "onError(), errorCode={}, message={}", errorCode, errorMessage);

                if (loginTask.presenter.view != null) {
                    loginTask.presenter.view.hideProgress();

                    // Code 6 only hides progress. Code 2087 opens verification with the domain,
                    // the email, no phone number, and the password in the slot the phone path
                    // fills with its countryCode field. Any other code goes to showLoginError with
                    // false.
                    if (errorCode != 6) {
                        if (errorCode == 2087) {
                            loginTask.presenter.view.showVerification(loginTask.domain, loginTask.email, null, loginTask.password, errorMessage);
                        } else {
                            loginTask.presenter.view.showLoginError(errorCode, false);
                        }
                    }
                }
            }
        }
    }
}
