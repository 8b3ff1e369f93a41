/*
 * A LoginFragment variant that sends logins into the multi-account flow once a client account is
 * linked, and falls back to the inherited single-account flow otherwise. Credential, biometric and
 * token logins all end in calls on the activity-scoped MultiAccountViewModel, whose add and switch
 * results reach the two observers attached in onStart. A finished add starts an account switch
 * unless a meeting is in progress. A finished switch keeps the account and shows either login info
 * or a loading state. onDismiss3 then queues at most one follow-up task (a next intent, an app
 * link or a meeting link), opens the loading screen or the main window, and finishes the host. A
 * domain that is already logged in brings up a dialog offering logout, whose outcome returns
 * through AccountSwitchCallback.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import resource.Resource;

import app.account.AccountState;
import app.binder.model.AccountEntity;
import app.callback.Callback;
import app.meet.joinmeeting.MeetingLinkUtils;
import app.util.ActivityTask;
import app.util.TaskQueue;
import app.util.UrlUtils;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.account.MultiAccountViewModel;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.util.Log;

import config.AppConfig;

import core.AppContext;

import icepick.Icepick;

/**
 * A simple {@link LoginFragment} subclass. Use the {@link AddAccountFragment#newInstance} factory
 * method to create an instance of this fragment.
 *
 */
public class AddAccountFragment extends LoginFragment {

    /**
     * Obtained from the host activity, so it outlives this fragment and is shared with anything
     * else in the same activity that asks for MultiAccountViewModel.
     */
    private MultiAccountViewModel accountViewModel;

    /**
     * Set by switchAccountObserver when a switch completes. onDismiss3 reads it to choose between
     * LoadingActivity and the main window.
     */
    private AccountEntity account;
    /**
     * Package-private so that AccountSwitchCallback can set it and AddAccountActivity.onDestroy
     * can read it. It is cleared when a logout starts and when onDismiss3 goes on to the main
     * flow.
     */
    boolean mIsAccountSwitched;

    public AddAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Stores only non-empty strings and non-null bundles or parcelables, so missing values read
     * back as absent keys rather than empty entries; for example, an empty domain leaves no
     * "domain" key. The two booleans are always stored.
     */
    public static AddAccountFragment newInstance(
            String domain,
            String email,
            String phone,
            @Nullable Bundle appLinkBundle,
            Bundle meetingLinkBundle,
            Intent nextTaskIntent,
            boolean popUpBiometricPrompt,
            SsoOption ssoOption,
            String orgId,
            boolean alwaysShowInputDomainPage) {
        AddAccountFragment fragment = new AddAccountFragment();
        final Bundle args = new Bundle();

        if (!TextUtils.isEmpty(domain)) {
            Log.d("AddAccountFragment", "newInstance: domain not empty");
            args.putString("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            args.putString("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            args.putString("phone", phone);
        }
        if (appLinkBundle != null) {
            args.putBundle("app_link", appLinkBundle);
        }
        if (meetingLinkBundle != null) {
            args.putBundle("meeting_link_bundle", meetingLinkBundle);
        }
        if (nextTaskIntent != null) {
            args.putParcelable("next_task_intent", nextTaskIntent);
        }
        args.putBoolean("pop_up_biometric_prompt", popUpBiometricPrompt);
        if (ssoOption != null) {
            args.putParcelable("sso_option", ssoOption);
        }
        if (!TextUtils.isEmpty(orgId)) {
            args.putString("org_id", orgId);
        }
        args.putBoolean("show_input_domain_page", alwaysShowInputDomainPage);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AddAccountFragment", "onCreate: ");

        // Scoped to getActivity(), so this must run after the fragment is attached, which holds in
        // onCreate.
        accountViewModel = ViewModelProviders.of(getActivity()).get(MultiAccountViewModel.class);
        // Restores the fields that onSaveInstanceState wrote with Icepick.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    /**
     * Checks the network first; when offline, the lambda re-enters this method through
     * retryContinue. A domain with no stored account takes the normal continue path. A known
     * domain first has its status queried, and that callback picks the path.
     */
    @Override
    protected void onLoginContinue() {
        if (!UiUtils.checkNetworkWithRetry(
                getContext(),
                () -> {
                    retryContinue();
                })) {
            return;
        }

        // Reports the domain to the presenter before any account lookup, whatever path follows.
        if (loginPresenter != null) {
            loginPresenter.onIdentityChecked(getSiteDomain());
        }

        AccountManager accountManager = AccountManager.getInstance();
        AccountEntity acct = accountManager.getAccountByDomain(getSiteDomain());
        Log.d("AddAccountFragment", "performContinue: acct={}", acct);

        if (acct != null) {
            // query account status
            accountManager.queryAccountStatusByDomain(
                    getSiteDomain(),
                    new Callback<AccountEntity>() {
                        @Override
                        public void onCompleted(AccountEntity accountEntity) {
                            Log.d(
                                    "AddAccountFragment",
                                    "queryAccountStatus(), account={}, state={}",
                                    accountEntity,
                                    accountEntity != null
                                            ? accountEntity.getStatus()
                                            : null);

                            if (accountEntity != null
                                    && accountEntity.getStatus()
                                            == AccountEntity.AccountStatus.LOGGED_OUT) {
                                // Calls LoginFragment's checkDomainSuccess directly, skipping this
                                // class's override, which could show the already-logged-in dialog
                                // for an account that is in fact logged out. A null or other
                                // status goes through the normal continue path.
                                AddAccountFragment.super.checkDomainSuccess();
                            } else {
                                AddAccountFragment.super.onLoginContinue();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }
                    });
        } else {
            super.onLoginContinue();
        }
    }

    @Override
    protected void doLogin() {
        if (!MepClient.isLinked()) {
            Log.d("AddAccountFragment", "performLogin: no accounts, use legacy login flow.");
            super.doLogin();
            return;
        }
        if (!UiUtils.checkNetworkWithRetry(
                getContext(),
                () -> {
                    retryLogin();
                })) {
            return;
        }

        UiUtils.hideSoftInput(getActivity(), getView());

        final String domain = getSiteDomain();
        // Phone mode needs both a signed-in presenter and the phone tab selected. The same
        // expression picks the error style below and in addAccountObserver.
        boolean signIn = loginPresenter.isSignedIn() && emailPhoneSwitch.isPhoneSelected();
        // An empty domain is accepted as well as one matching WEB_URL. Any other text is reported
        // as error 3000.
        if (TextUtils.isEmpty(domain) || Patterns.WEB_URL.matcher(domain).matches()) {
            final String password = passwordEditText.getText().toString();

            if (signIn) {
                // The phone path sends the E.164 number with the phone flag true, matching
                // onSuccess type 300.
                final String e164Number = phoneNumberView.getE164Number();
                accountViewModel.addAccountWithStatusCheck(
                        domain,
                        e164Number,
                        password,
                        true,
                        DimenUtil.getDeviceId(getContext()),
                        false,
                        null,
                        null);
            } else {
                // verify the email
                String email = emailEditText.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    email = email.replaceAll(" ", "");
                }

                if (!UrlUtils.isEmail(email)) {
                    showLoginError(1234, false);
                    return;
                }

                accountViewModel.addAccountWithStatusCheck(
                        domain, email, password, false, DimenUtil.getDeviceId(getContext()), false, null, null);
            }

        } else {
            showLoginError(3000, signIn);
        }
    }

    @Override
    protected void loginWithToken(String accessToken, String email, String userId) {
        if (!MepClient.isLinked()) {
            super.loginWithToken(accessToken, email, userId);
            return;
        }
        accountViewModel.addAccount3(getSiteDomain(), accessToken, userId);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both observers are bound to this fragment's lifecycle, so they only receive values while
        // it is at least started.
        accountViewModel.getAddAccountResult().observe(this, addAccountObserver);
        accountViewModel.getSwitchResult().observe(this, switchAccountObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears this fragment's observers from the account list and from the switch result.
        accountViewModel.getAccountList().removeObservers(this);
        accountViewModel.getSwitchResult().removeObservers(this);
    }

    /**
     * The switched flag is cleared before logout, so it can only become true again if
     * AccountSwitchCallback reports a replacement. No logout starts when the presenter is absent.
     */
    private void onLogOutConfirmed(DialogInterface dialog, int which) {
        if (loginPresenter != null) {
            mIsAccountSwitched = false;
            loginPresenter.logout(
                    getSiteDomain(),
                    new AccountSwitchCallback(this));
        }
    }

    /**
     * Handles each add-account state. REQUESTING shows progress. COMPLETED either switches to the
     * new account or, while a meeting is in progress, stays put and resets the result. FAILED maps
     * code 1 to the already-logged-in dialog, 2087 to verification with the state's user data, and
     * any other code to a login error.
     */
    private final Observer<AccountState> addAccountObserver =
            state -> {
                if (state == null) {
                    return;
                }

                Resource.Status status = state.getStatus();
                Log.d("AddAccountFragment", "addAccountObserver: state={}", status);

                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();

                    final AccountEntity addedAcct = state.getData();
                    if (LiveMeetManager.isMeetInProgress()) {
                        if (state.hasLoginInfo()) {
                            super.showLoginInfo(null, state.getInfoTitle(), state.getInfoMessage());
                        } else {
                            super.setLoading(true);
                        }
                        // Resetting here leaves switchAccountObserver with nothing to act on,
                        // because no switch was started while the meeting runs.
                        accountViewModel.resetAddAccountResult();
                    } else {
                        // The switch outcome arrives at switchAccountObserver. The add result is
                        // kept until then so that its login info can be shown.
                        accountViewModel.switchAccount3(addedAcct, false);
                    }
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();

                    int error = state.getErrorCode();

                    if (error == 1) {
                        showAlreadyLoggedInDialog();
                    } else if (error == 2087) {
                        super.showVerification(
                                state.getUserId(), state.getEmail(), state.getPhoneNumber(),
                                state.getAccessToken(), state.getDomain());
                    } else {
                        showLoginError(
                                error,
                                !loginPresenter.isSignedIn() || !emailPhoneSwitch.isPhoneSelected() ? false : true);
                    }
                }
            };

    /**
     * Log Out runs onLogOutConfirmed; Cancel only dismisses. On API 29 and later the Cancel button
     * is excluded from force-dark recolouring.
     */
    private void showAlreadyLoggedInDialog() {
        final ColoredAlertDialogBuilder builder =
                new ColoredAlertDialogBuilder(getContext());
        builder.setTitle(R.string.You_are_already_logged_in)
                .setMessage(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account)
                .setPositiveButton(R.string.Log_Out, (dialog, which) -> onLogOutConfirmed(dialog, which))
                .setNegativeButton(R.string.Cancel, null);
        final AlertDialog alertDialog = builder.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    /**
     * On COMPLETED it keeps the account for onDismiss3 and reads login info from the pending add
     * result. That result is reset only afterwards, because reading it after the reset would find
     * nothing to show. On FAILED it finishes the host activity, if there still is one.
     */
    private final Observer<Resource<AccountEntity>> switchAccountObserver =
            resource -> {
                if (resource == null) {
                    return;
                }

                Resource.Status status = resource.getStatus();
                Log.d("AddAccountFragment", "switchAccountObserver: state={}", status);

                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();

                    account = resource.getData();

                    AccountState addAccountState = accountViewModel.getAddAccountResult().getValue();
                    if (addAccountState != null && addAccountState.hasLoginInfo()) {
                        super.showLoginInfo(
                                null, addAccountState.getInfoTitle(), addAccountState.getInfoMessage());
                    } else {
                        super.setLoading(true);
                    }
                    accountViewModel.resetAddAccountResult();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            };

    @Override
    public void checkDomainSuccess() {
        Log.d("AddAccountFragment", "checkDomainSuccess: ");
        if (!TextUtils.isEmpty(domain) || accountViewModel.isDomainAvailable(getSiteDomain())) {
            super.checkDomainSuccess();
        } else {
            showAlreadyLoggedInDialog();
        }
    }

    /**
     * Lets AccountSwitchCallback reach LoginFragment's checkDomainSuccess after a logout,
     * bypassing the availability test in the override above.
     */
    void superCheckDomainSuccess() {
        super.checkDomainSuccess();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle inState) {
        super.onViewCreated(v, inState);

        final Bundle args = getArguments();
        // The prompt needs the argument flag, a biometric helper and biometrics enabled for this
        // domain; if any is missing, the form is shown without a prompt.
        boolean popUpPrompt =
                args != null && args.getBoolean("pop_up_biometric_prompt");
        if (biometricHelper != null && popUpPrompt && biometricHelper.isDomainEnabled(domain)) {
            biometricHelper.performFingerprint2(getActivity(), domain, this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Pairs with the Icepick restore in onCreate, so the annotated fields survive recreation.
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void showSignUpForm(
            String firstName,
            String lastName,
            String email,
            String phoneNumber,
            String accessToken,
            String userId,
            String myNumber) {
        // update meeting link bundle with show meeting details flag
        final Bundle args = getArguments();
        // This local meetingLinkBundle shadows the field. The copy gets show_meeting_details added
        // without changing the stored bundle.
        Intent nextTaskIntent = null;
        Bundle meetingLinkBundle = null;
        if (args != null) {
            if (args.containsKey("meeting_link_bundle")) {
                // Refreshes the field from the arguments whenever the key is present, so a bundle
                // passed to newInstance takes priority over the current field value.
                this.meetingLinkBundle = args.getBundle("meeting_link_bundle");
            }
            if (this.meetingLinkBundle != null) {
                meetingLinkBundle = new Bundle();
                meetingLinkBundle.putAll(this.meetingLinkBundle);
                meetingLinkBundle.putBoolean("show_meeting_details", true);
            }
            nextTaskIntent = args.getParcelable("next_task_intent");
        }

        Intent intent =
                TwoFAActivity.Companion.createIntent(
                        getContext(),
                        firstName,
                        lastName,
                        email,
                        phoneNumber,
                        accessToken,
                        userId,
                        myNumber,
                        appLinkBundle,
                        meetingLinkBundle,
                        nextTaskIntent);

        intent.putExtra("login_by_biometric", loginByBiometric);
        // The presenter's pending-request state is passed on as is_phone_number_primary.
        intent.putExtra("is_phone_number_primary", loginPresenter.hasPendingRequest());
        startActivity(intent);
        // Reset after starting the activity, so a later non-biometric login is not marked as
        // biometric.
        loginByBiometric = false;
    }

    @Override
    public void onDismiss3() {
        Activity parent = getActivity();
        Log.d("AddAccountFragment", "jumpToMain: mAccount={}, parentActivity={}", account, parent);

        if (LiveMeetManager.isMeetInProgress()) {
            Log.d("AddAccountFragment", "jumpToMain: meet in progress");
            if (parent != null) {
                parent.setResult(-1, null);
            }
        } else {
            mIsAccountSwitched = false;

            Intent parentIntent =
                    parent != null ? parent.getIntent() : null;
            if (parentIntent != null && parentIntent.hasExtra("meeting_link_bundle")) {
                // A meeting bundle on the host's intent replaces any bundle held from the
                // arguments.
                meetingLinkBundle = parentIntent.getBundleExtra("meeting_link_bundle");
            }

            Log.d("AddAccountFragment", "jumpToMain: intent={}", parentIntent);

            if (parentIntent != null && parentIntent.hasExtra("next_task_intent")) {
                Intent nextIntent =
                        parentIntent.getParcelableExtra("next_task_intent");

                Log.d("AddAccountFragment", "jumpToMain: will execute next intent");

                TaskQueue.getInstance()
                        .enqueue(
                                new ActivityTask() {
                                    @Override
                                    public void run(Activity activity) {
                                        Log.d(
                                                "AddAccountFragment",
                                                "run: activity={}, nextIntent={}",
                                                activity,
                                                nextIntent);
                                        activity.startActivity(nextIntent);
                                    }

                                    @Override
                                    public boolean shouldRun(Activity activity) {
                                        return activity instanceof MainActivity
                                                || activity instanceof DashboardActivity;
                                    }
                                });
            } else if (parentIntent != null && parentIntent.hasExtra("app_link")) {
                Bundle appLinkBundle =
                        parentIntent.getBundleExtra("app_link");
                TaskQueue.getInstance()
                        .enqueue(
                                new ActivityTask() {
                                    @Override
                                    public boolean shouldRun(Activity activity) {
                                        return activity instanceof MainActivity
                                                || activity instanceof DashboardActivity;
                                    }

                                    @Override
                                    public void run(Activity activity) {
                                        AppConfig.handleAppLink(appLinkBundle);
                                    }
                                });
            } else if (meetingLinkBundle != null) {
                // The copy carries show_meeting_details. Clearing the field afterwards means a
                // later call does not queue the same meeting link again.
                final Bundle meetingBundle = new Bundle();
                meetingBundle.putAll(meetingLinkBundle);
                meetingBundle.putBoolean("show_meeting_details", true);
                meetingLinkBundle = null;

                TaskQueue.getInstance()
                        .enqueue(
                                new ActivityTask() {
                                    @Override
                                    public boolean shouldRun(Activity activity) {
                                        return activity instanceof MainActivity
                                                || activity instanceof DashboardActivity;
                                    }

                                    @Override
                                    public void run(Activity activity) {
                                        MeetingLinkUtils.handleMeetingLink(
                                                activity,
                                                meetingBundle,
                                                new MeetingLinkUtils.MeetingLinkHandler() {
                                                    @Override
                                                    public void onBinderReady(
                                                            Context context,
                                                            String domain,
                                                            Uri uri,
                                                            UserBinder binder) {
                                                        PreJoinMeetingActivity.startWithBinder(context, domain, uri, binder);
                                                    }

                                                    @Override
                                                    public void onMeetingUri(Context context, Uri uri, boolean isMeet, boolean isBinderLink) {
                                                        HandleJoinMeetActivity.startWithOptions(context, uri, isMeet, isBinderLink);
                                                    }

                                                    @Override
                                                    public void onJoinData(Context context, JoinMeetingData data, UserBinder binder) {
                                                        WaitingRoomActivity.start(context, data, binder);
                                                    }
                                                });
                                    }
                                });
            }

            // Uses the host when it is still present, and the app's current activity otherwise, as
            // the context to start from.
            if (account != null) {
                account.readGroupObject(null);
                LoadingActivity.start(parent != null ? parent : AppContext.getCurrentActivity(), account);
            } else {
                MepClientInternal.showMEPWindow(
                        parent != null ? parent : AppContext.getCurrentActivity());
            }
        }
        if (parent != null) {
            parent.finish();
        }
    }

    /** retry functions when network re-connected. */
    private void retryContinue() {
        onLoginContinue();
    }

    /**
     * Called again from the network retry set up in doLogin, and runs the whole login check once
     * more.
     */
    private void retryLogin() {
        doLogin();
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    @Override
    public void onSuccess(String userId, String password, int type) {
        if (!MepClient.isLinked()) {
            // use old sign in logic when there is no account
            Log.d("AddAccountFragment", "authSuccess: no accounts, use legacy login flow.");
            super.onSuccess(userId, password, type);
            return;
        }

        if (!UiUtils.checkNetworkWithRetry(
                getContext(),
                () -> {
                    retryLoginWithCredentials(userId, password, type);
                })) {
            return;
        }

        loginByBiometric = true;

        switch (type) {
            case 100:
                accountViewModel.addAccountWithStatusCheck(
                        getSiteDomain(),
                        userId,
                        password,
                        false,
                        DimenUtil.getDeviceId(getContext()),
                        false,
                        null,
                        null);
                break;
            case 300:
                accountViewModel.addAccountWithStatusCheck(
                        getSiteDomain(),
                        userId,
                        password,
                        true,
                        DimenUtil.getDeviceId(getContext()),
                        false,
                        null,
                        null);
                break;
            case 200:
                // The arguments are rearranged for loginWithToken: userId is passed as the access
                // token, null as the email, and password as the user id.
                loginWithToken(userId, null, password);
                break;
            default:
                accountViewModel.addAccountWithStatusCheck(
                        getSiteDomain(), userId, password, false, DimenUtil.getDeviceId(getContext()), false, null, null);
                break;
        }
    }

    /**
     * Repeats onSuccess with the same credentials once the network is back; that call sets
     * loginByBiometric again.
     */
    private void retryLoginWithCredentials(String userId, String password, int type) {
        onSuccess(userId, password, type);
    }

    /**
     * Ignores the error code and message, and always shows error 3000 in email mode.
     */
    public void onCheckDomainError(int error, String message) {
        super.showLoginError(3000, false);
    }
}
