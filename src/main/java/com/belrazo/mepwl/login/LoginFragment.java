/*
 * Runs the app's login screen as a three-page flipper: portal URL, a client or employee choice,
 * and a credentials page with an SSO link. onCreate reads the caller's arguments, takes two SSO
 * view models scoped to the host activity and creates the presenter, and onCreateView wires the
 * views and picks the first page. Continue leads to presenter.checkDomain, then
 * checkDomainSuccess, then handleSsoOption, which either changes page or passes an SSO URL to the
 * host activity. Login, biometric and token results go to the presenter, which reports back
 * through the LoginView callbacks. When login finishes, onDismiss3 queues follow-up work on
 * TaskQueue and finishes the host activity, and the loginByBiometric flag carries state across
 * these steps.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.branding.widget.MXTextInputEditText;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXViewFlipper;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

import config.AppConfig;
import app.landing.BillingExpiredDialog;
import biometric.BiometricPromptHelper;
import app.callback.Callback;
import app.config2.ConfigManager;
import core.AppContext;
import app.binder.model.Group2;
import app.meet.joinmeeting.MeetingLinkUtils;
import navigation.AppNavigator;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.board.SessionManager;
import app.deeplink.SsoViewModel2;
import app.deeplink.PoweredByLogoHelper;
import app.deeplink.SsoHelper;
import app.deeplink.SsoViewModel;
import ssotype.SsoTypeResolver;
import app.util.ActivityTask;
import app.util.SharedPrefsUtils;
import app.util.TaskQueue;
import app.util.UrlUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the presenter's LoginView and handles its own clicks, IME actions, text edits of the
 * email and password fields, phone number edits and biometric prompt results. The activity asks it
 * first on back press so the flipper can step back before the activity does.
 */
public class LoginFragment extends Fragment implements LoginView, View.OnClickListener, TextView.OnEditorActionListener,
        TextWatcher, BiometricPromptHelper.BiometricListener, EditPhoneNumberView.OnPhoneNumberChangedListener,
        BaseActivity2.BackPressInterceptor {

    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Both view models come from ViewModelProviders.of(getActivity()), so other fragments in the
     * same activity see the same state. This one holds the SSO option and org id fetched for the
     * typed domain.
     */
    private SsoViewModel domainViewModel;
    /**
     * Holds the SSO option for the current org session. Its LiveData is observed between
     * onCreateView and onDestroyView to show or hide the SSO link.
     */
    private SsoViewModel2 ssoViewModel;
    protected boolean showInputDomainPage;
    /**
     * orgId and ssoOption come from the arguments. When ssoOption is non-null, getSsoType,
     * buildSsoUri, getSsoLoginUri and checkDomainSuccess use it and orgId in place of the view
     * models' values.
     */
    protected String orgId;
    protected SsoOption ssoOption;
    protected String domain;
    private String email;
    private String phone;
    /**
     * Created in onCreate, attached in onCreateView and cleaned up in onDestroyView, so calls made
     * outside that window reach a presenter without a view.
     */
    protected LoginPresenter loginPresenter;

    private MXViewFlipper flipper;
    private TextView urlErrorMsg;
    protected TextView textErrorMsg;
    protected MXTextInputEditText siteNameEditText;
    private Button continueButton;
    protected TextView ssoLoginText;
    private Button clientSsoButton;
    private Button employeeSsoButton;

    private Button forgetPasswordButton;
    private ImageView poweredByLogo;
    protected TextInputLayout passwordLayout;
    private TextInputLayout emailLayout;
    protected TextInputEditText emailEditText;
    protected EditPhoneNumberView phoneNumberView;
    protected EmailPhoneNumberSwitch emailPhoneSwitch;
    protected TextInputEditText passwordEditText;
    private Button loginButton;
    private ImageButton fingerprintButton;
    private Group errorGroup;
    protected BiometricPromptHelper biometricHelper;
    /**
     * Set to true in onSuccess just before the presenter logs in with stored credentials. While it
     * is true, showLoginInfo and setLoading skip enrollment and showLoginError cancels the prompt.
     * It is reset when login ends, when 2FA starts and when SSO launches.
     */
    protected boolean loginByBiometric;
    protected Bundle appLinkBundle;
    /**
     * onAchieveAccessToken overwrites this field. showSignUpForm, getMeetingLinkUri and onDismiss3
     * reload it from the arguments whenever the arguments contain the meeting_link_bundle key.
     */
    protected Bundle meetingLinkBundle;

    private Uri buildM1SsoLoginUri(String orgId, String idpId, Uri meetingLinkUri) {
        Log.d(TAG, "buildM1SsoLoginUri() meetingLink={}", meetingLinkUri);
        StringBuilder sb2 = new StringBuilder();
        sb2.append("moxo://");
        sb2.append("?action=login");
        if (meetingLinkUri != null) {
            // Uri.encode escapes the meeting link here, and appendQueryParameter escapes the whole
            // target again below, so the link is escaped twice in the final URL.
            sb2.append("&url=");
            sb2.append(Uri.encode(meetingLinkUri.toString()));
        }
        String targetUrl = sb2.toString();
        // The path segments and query values are added through Uri.Builder, which escapes each
        // value as it is appended.
        Uri.Builder uriBuilder = Uri.parse(AppContext.getInstance().getServerUrl()).buildUpon();
        uriBuilder.appendPath("sp").appendPath("startSSO");
        uriBuilder.appendQueryParameter("type", "android");
        uriBuilder.appendQueryParameter("target", targetUrl);
        uriBuilder.appendQueryParameter("idpid", idpId);
        uriBuilder.appendQueryParameter("orgid", orgId);
        return uriBuilder.build();
    }

    private Uri buildSsoLoginUri(String domain, String orgId, String idpId, Uri meetingLinkUri) {
        Log.d(TAG, "buildSSOLoginUri() meetingLink={}", meetingLinkUri);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String baseUrl = domain.startsWith("http://") ? domain : "https://" + domain;
        StringBuilder sb2 = new StringBuilder();
        sb2.append("moxo://");
        sb2.append(domain);
        sb2.append("?action=login");
        if (meetingLinkUri != null) {
            sb2.append("&url=");
            sb2.append(Uri.encode(meetingLinkUri.toString()));
        }
        String targetUrl = sb2.toString();
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendPath("sp").appendPath("startSSO");
        uriBuilder.appendQueryParameter("type", "android");
        uriBuilder.appendQueryParameter("target", targetUrl);
        uriBuilder.appendQueryParameter("idpid", idpId);
        uriBuilder.appendQueryParameter("orgid", orgId);
        return uriBuilder.build();
    }

    /**
     * The portal URL page appears only when the site-name feature is on, no domain was passed or
     * the caller asked for the page, no email or phone was prefilled and no app link was passed.
     * Example: domain "acme" with showInputDomainPage true and no email still shows page 0.
     */
    private boolean shouldShowDomainPage() {
        return isSiteNameEnabled() &&
                (TextUtils.isEmpty(domain) || showInputDomainPage) &&
                TextUtils.isEmpty(email) &&
                TextUtils.isEmpty(phone) &&
                appLinkBundle == null;
    }

    /**
     * Fetches only what is missing before calling back, with the SSO option fetched first and then
     * the org group. The progress HUD stays up while either request runs and is hidden on success
     * or failure. On success the callback receives null.
     */
    private void checkSsoOptions(@NonNull Callback<Void> callback) {
        boolean hasValidOrgId = SessionManager.getInstance().getOrgSession().hasValidOrgId();
        boolean hasRetrievedSsoOption = ssoViewModel.isFetched();
        Log.d(TAG, "checkSsoOptions() hasValidOrgId={}, hasRetrievedSsoOption={}", hasValidOrgId, hasRetrievedSsoOption);

        // Both pieces are already present, so the callback fires at once without showing progress.
        if (hasRetrievedSsoOption && hasValidOrgId) {
            callback.onCompleted(null);
        } else if (hasRetrievedSsoOption && !hasValidOrgId) {
            showProgress();
            fetchSsoConfig(new Callback<Group2>() {
                @Override
                public void onCompleted(Group2 response) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }
            });
        } else if (!hasRetrievedSsoOption && hasValidOrgId) {
            showProgress();
            ssoViewModel.fetchSsoOption(new Callback<SsoOption>() {
                @Override
                public void onCompleted(SsoOption ssoOption) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }
            });
        } else {
            // Neither piece is present, so the two requests run in sequence. The HUD shown here is
            // hidden by fetchSsoOption's onError or by fetchSsoConfig's callbacks.
            showProgress();
            ssoViewModel.fetchSsoOption(new Callback<SsoOption>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }

                @Override
                public void onCompleted(SsoOption ssoOption) {
                    // The group is fetched only after the SSO option succeeds. A failure there
                    // skips this step and reports through onError.
                    fetchSsoConfig(new Callback<Group2>() {
                        @Override
                        public void onCompleted(Group2 response) {
                            hideProgress();
                            callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            hideProgress();
                            callback.onError(errorCode, errorMessage);
                        }
                    });
                }
            });
        }
    }

    /**
     * Each view is checked for null because handleBackPress can call this before onCreateView has
     * bound the views.
     */
    private void clearInputs() {
        if (errorGroup != null) {
            errorGroup.setVisibility(View.GONE);
        }
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        if (passwordEditText != null) {
            passwordEditText.setText("");
        }
        if (phoneNumberView != null) {
            phoneNumberView.clear();
        }
    }

    /**
     * Chooses the SSO option to resolve in this order: the initial argument, then the session view
     * model once it has fetched, then the cached identity-provider string in shared preferences.
     * Only the cache path can pass a validity of false, because idps_valid defaults to FALSE.
     */
    private int getLoginType() {
        int config;
        if (ssoOption != null) {
            config = SsoTypeResolver.resolve(ssoOption, true);
        } else if (ssoViewModel.isFetched()) {
            config = SsoTypeResolver.resolve(ssoViewModel.getSsoOption(), true);
        } else {
            // The stored flag and string are read as written by other code, and
            // SsoHelper.parseIdps turns the string back into an option.
            boolean valid = SharedPrefsUtils.get(getContext(), "idps_valid", Boolean.FALSE);
            String idps = SharedPrefsUtils.get(getContext(), "moxo_idps", "");
            config = SsoTypeResolver.resolve(SsoHelper.parseIdps(idps), valid);
        }
        return config;
    }

    /**
     * Used for the SSO link when the site-name feature is off, after checkSsoOptions has loaded
     * the org and SSO data.
     */
    private Uri getSsoLoginUri() {
        Uri meeting = getMeetingLinkUri();

        Uri ssoUri;
        if (ssoOption != null) {
            ssoUri = buildM1SsoLoginUri(orgId, ssoOption.internalIdpId, meeting);
        } else {
            String idpId = ssoViewModel.getSsoOption().internalIdpId;
            if (TextUtils.isEmpty(idpId)) {
                idpId = ssoViewModel.loadCachedSsoOption().internalIdpId;
            }
            // With no internal idpId in either the live or the cached option, the fixed SSO URL
            // from string resources is used. Otherwise the URL is built with the org session
            // group's id.
            if (TextUtils.isEmpty(idpId)) {
                ssoUri = Uri.parse(getString(R.string.moxo_sso_url));
            } else {
                String orgIdM1 = SessionManager.getInstance().getOrgSession().getGroup().getGroupId();
                ssoUri = buildM1SsoLoginUri(orgIdM1, idpId, meeting);
            }
        }
        return ssoUri;
    }

    /**
     * Resolves with validity fixed to true. The initial option takes priority over the one fetched
     * for the typed domain.
     */
    private int getSsoType() {
        SsoOption ssoOption = null != this.ssoOption ? this.ssoOption : domainViewModel.getSsoOption();
        return SsoTypeResolver.resolve(ssoOption, true);
    }

    /**
     * The host comes from the portal field through getSiteDomain, and the meeting link comes from
     * the arguments.
     */
    private Uri buildSsoUri(String idpId) {
        String domain = getSiteDomain();
        // The org id is taken from the arguments only when an initial SSO option was passed.
        // Otherwise it is the one stored with the domain's SSO option.
        String orgIdM1 = null != ssoOption ? orgId : domainViewModel.getOrgId();
        Uri meetingLinkUri = getMeetingLinkUri();
        return buildSsoLoginUri(domain, orgIdM1, idpId, meetingLinkUri);
    }

    /**
     * Empty strings and null values are left out of the arguments, so onCreate reads them back as
     * null. showInputDomainPage is always stored.
     */
    public static LoginFragment newInstance(String domain,
                                            String email,
                                            String phone,
                                            @Nullable Bundle appLinkBundle,
                                            Intent nextTask,
                                            Bundle meetingLinkBundle,
                                            SsoOption ssoOption,
                                            String orgId,
                                            boolean showInputDomainPage) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain))
            args.putString("domain", domain);
        if (!TextUtils.isEmpty(email))
            args.putString("email", email);
        if (!TextUtils.isEmpty(phone))
            args.putString("phone", phone);
        if (appLinkBundle != null)
            args.putBundle("app_link", appLinkBundle);
        if (nextTask != null)
            args.putParcelable("next_task_intent", nextTask);
        if (meetingLinkBundle != null)
            args.putBundle("meeting_link_bundle", meetingLinkBundle);
        if (ssoOption != null)
            args.putParcelable("sso_option", ssoOption);
        if (!TextUtils.isEmpty(orgId))
            args.putString("org_id", orgId);
        // Stored even when false, so onCreate receives an explicit value rather than its default.
        args.putBoolean("show_input_domain_page", showInputDomainPage);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    /**
     * If the notification intent carries a nested next_task_intent, a task is queued that starts
     * it on an activity supplied by TaskQueue, but only when it resolves to an activity of this
     * app's package.
     */
    public static void runNotificationIntent(Intent notificationIntent) {
        Log.d(TAG, "runNotificationIntent: ");
        // The holder gives the anonymous task a final reference to the nested intent. The intent
        // is read inside run, not captured as a local.
        AtomicReference<Intent> nextIntent = new AtomicReference<>(null);
        if (notificationIntent != null && notificationIntent.hasExtra("next_task_intent")) {
            nextIntent.set(notificationIntent.getParcelableExtra("next_task_intent"));

            TaskQueue.getInstance().add(new ActivityTask() {
                @Override
                public void run(Activity activity) {
                    Intent ii = nextIntent.get();
                    Log.d(TAG, "handleNotification: notificationIntent={}", ii);
                    if (ii != null && isOwnActivity(activity, ii)) {
                        activity.startActivity(ii);
                    }
                }
            });
        }
    }

    /**
     * Returns false when no activity resolves or when the resolved activity belongs to another
     * package.
     */
    private static boolean isOwnActivity(Context context, Intent intent) {
        // The URI permission grant flags are removed from the intent itself before it is resolved.
        // Callers then start this same intent without those flags.
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        return component != null && context.getPackageName().equals(component.getPackageName());
    }

    /**
     * Empty input is ignored, so a blank field never overwrites the stored base domain.
     */
    private void saveBaseDomain(String siteDomain) {
        if (!TextUtils.isEmpty(siteDomain)) {
            SharedPrefsUtils.put(getContext(), "key_pref_app_base_domain", siteDomain);
        }
    }

    /**
     * Three codes are handled before the error area is touched: two open the billing dialog with
     * types 1 and 2, and one shows the URL error under the portal field. Every other code shows
     * the inline error group. Codes not listed, such as 1234 from doLogin, fall through to the
     * incorrect-credentials text, chosen by isPhoneLogin.
     */
    @Override
    public void showLoginError(int errorCode, boolean isPhoneLogin) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        // These two codes return at once, so the biometric flag and the inline error stay
        // unchanged.
        if (errorCode == 80000) {
            showErrorDialog(1);
            return;
        }
        if (errorCode == 80010) {
            showErrorDialog(2);
            return;
        }
        // doLogin reuses this code for a domain that fails Patterns.WEB_URL.
        if (errorCode == 3000) {
            if (urlErrorMsg != null) {
                urlErrorMsg.setVisibility(View.VISIBLE);
                urlErrorMsg.setText(R.string.Portal_URL_not_found);
            }
            return;
        }
        // The flag is cleared only when a helper exists to cancel the prompt.
        if (loginByBiometric) {
            if (biometricHelper != null) {
                biometricHelper.cancelAuthentication();
                loginByBiometric = false;
            }
        }
        // errorGroup is used without a null check, so this part needs the view to have been
        // created.
        if (errorGroup.getVisibility() != View.VISIBLE) {
            errorGroup.setVisibility(View.VISIBLE);
        }
        int frontendMessage;
        if (errorCode == 2010) {
            textErrorMsg.setVisibility(View.VISIBLE);
            frontendMessage = R.string.Msg_org_expired;
            textErrorMsg.setText(getResources().getString(frontendMessage));
        } else if (errorCode == 2080) {
            textErrorMsg.setVisibility(View.VISIBLE);
            frontendMessage = R.string.The_account_has_been_locked_please_try_again_later;
            textErrorMsg.setText(getString(frontendMessage));
        } else if (errorCode == 2083) {
            textErrorMsg.setVisibility(View.VISIBLE);
            frontendMessage = R.string.invalid_account_type_for_this_app_please_contact_your_administrator;
            textErrorMsg.setText(getResources().getString(frontendMessage));
        } else if (errorCode == 2000) {
            textErrorMsg.setVisibility(View.VISIBLE);
            String i18nMsg = getResources().getString(isPhoneLogin ? R.string.The_account_associated_with_this_phone_number_is_no_longer_active : R.string.The_account_associated_with_this_email_address_is_no_longer_active);
            textErrorMsg.setText(i18nMsg);
        } else if (errorCode == 403) {
            textErrorMsg.setVisibility(View.VISIBLE);
            frontendMessage = R.string.Access_denied;
            textErrorMsg.setText(getString(frontendMessage));
        } else {
            // This branch is the fallback for any code not matched above.
            textErrorMsg.setVisibility(View.VISIBLE);
            int field = isPhoneLogin ? R.string.Incorrect_phone_number_or_password : R.string.Incorrect_Email_Or_Password;
            textErrorMsg.setText(getResources().getString(field));
        }
    }

    /**
     * Passed to UiUtils.checkReady as the action to rerun. The early return in onLoginContinue
     * stops the domain check until checkReady reports ready.
     */
    private void retryContinue() {
        onLoginContinue();
    }

    /**
     * Handles Continue on the portal page. The presenter checks the derived domain, and a valid
     * domain arrives back in checkDomainSuccess.
     */
    protected void onLoginContinue() {
        if (!UiUtils.checkReady(getContext(), this::retryContinue)) {
            return;
        }
        if (loginPresenter != null) {
            String domain = getSiteDomain();
            loginPresenter.checkDomain(domain);
        }
    }

    /**
     * Passed to checkReady as the rerun action for doLogin, in the same way retryContinue is used
     * for onLoginContinue.
     */
    private void retryLogin() {
        doLogin();
    }

    /**
     * Logs in with whichever of email or phone the switch shows. The domain is stored before it is
     * validated. The phone path has no local check beyond the disabled login button, while the
     * email path strips every space and checks the format before calling the presenter.
     */
    protected void doLogin() {
        if (!UiUtils.checkReady(getContext(), this::retryLogin)) {
            return;
        }

        UiUtils.hideSoftInput(getActivity(), getView());
        String domain = getSiteDomain();
        // Saved before the URL check, so a domain that then fails the check is still stored as the
        // base domain.
        saveBaseDomain(domain);
        // Phone mode needs both the presenter to allow phone login and the switch to show phone.
        // Otherwise email is used even if the phone view is visible.
        boolean isPhoneLogin = loginPresenter.isPhoneLoginEnabled() && emailPhoneSwitch.isPhoneSelected();

        // An empty domain skips this check. getSiteDomain substitutes the configured base domain
        // for empty input.
        if (!TextUtils.isEmpty(domain) && !Patterns.WEB_URL.matcher(domain).matches()) {
            showLoginError(3000, isPhoneLogin);
            return;
        }

        if (isPhoneLogin) {
            // The E.164 form is sent. updateLoginButton keeps the button disabled until
            // isValidNumber passes.
            String phoneNumber = phoneNumberView.getE164Number();
            String password = passwordEditText.getText().toString();

            if (loginPresenter != null) {
                loginPresenter.loginWithPhone(domain, phoneNumber, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()));
            }
        } else {
            String emailStr = emailEditText.getText().toString();
            if (!TextUtils.isEmpty(emailStr)) {
                emailStr = emailStr.replaceAll(" ", "");
            }
            // An invalid address gives code 1234, which showLoginError shows as the generic
            // incorrect-credentials message.
            if (!UrlUtils.isValidEmail(emailStr)) {
                showLoginError(1234, false);
                return;
            }
            if (loginPresenter != null) {
                String password = passwordEditText.getText().toString();
                loginPresenter.loginWithEmail(domain, emailStr, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()), true);
            }
        }

    }

    protected String getSiteDomain() {
        String domain;
        if (isSiteNameEnabled()) {
            domain = siteNameEditText.getFormattedText(true, true).toString().toLowerCase();

            if (!TextUtils.isEmpty(domain)) {
                domain = domain.trim();
            }

            if (domain.startsWith("https://")) {
                domain = domain.substring("https://".length());
            } else if (domain.startsWith("http://")) {
                domain = domain.substring("http://".length());
            }

            // UiUtils.isFullDomain decides whether the text is a bare portal name, which gets the
            // suffix, or an already complete host.
            if (TextUtils.isEmpty(domain)) {
                domain = getString(R.string.moxo_base_domain);
            } else if (!UiUtils.isFullDomain(domain)) {
                domain = String.format("%s.moxo.com", domain);
            }
        } else {
            domain = getString(R.string.moxo_base_domain);
        }
        return domain;
    }

    /**
     * The presenter's success path when it reports a user id and temporary password. It marks SSO
     * login in preferences, stores the domain and then offers biometric enrollment with type 200,
     * the access-token form named in onSuccess.
     */
    @Override
    public void showLoginInfo(String domain, String userId, String tempPassword) {
        SharedPrefsUtils.put(getContext(), "tag_sso_login", Boolean.TRUE);
        saveBaseDomain(domain);

        // After a biometric login, or with no user id, enrollment is skipped and onDismiss3
        // finishes the flow at once.
        if (!loginByBiometric && !TextUtils.isEmpty(userId)) {
            biometricHelper.startEnrollment(getSiteDomain(), userId, tempPassword, 200, this);
        } else {
            loginByBiometric = false;
            onDismiss3();
        }
    }

    @Override
    public void showVerification(String domain, String org_id, String user_id, String identity_id, String user_accounts) {
        if (!TextUtils.isEmpty(user_accounts)) {
            try {
                JSONObject accounts = new JSONObject(user_accounts);
                String userId = accounts.optString("user_id");
                String email = accounts.optString("email");
                String phone = accounts.optString("phone_number");
                // The trailing boolean is false for phone-only accounts and true for email-only
                // accounts.
                if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone)) {
                    loginPresenter.startVerification(domain, org_id, user_id, identity_id, userId, email, phone, false);
                } else if (TextUtils.isEmpty(phone) && !TextUtils.isEmpty(email)) {
                    loginPresenter.startVerification(domain, org_id, user_id, identity_id, userId, email, phone, true);
                } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone)) {
                    // With both an email and a phone, verification is skipped and the 2FA activity
                    // opens directly.
                    showSignUpForm(domain, org_id, user_id, identity_id, userId, email, phone);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens TwoFAActivity with the login context, the app link, the meeting link and any next
     * task. This fragment's activity stays open.
     */
    @Override
    public void showSignUpForm(String domain, String org_id, String user_id, String identity_id, String userId, String email, String phone) {
        // This local shadows the field. The field is refreshed from the arguments, and only a copy
        // with show_meeting_details set to false is passed on, so the field itself is left
        // unchanged.
        Bundle meetingLinkBundle = null;
        Bundle args = getArguments();
        Intent nextTaskIntent = null;
        if (args != null) {
            if (args.containsKey("meeting_link_bundle")) {
                this.meetingLinkBundle = args.getBundle("meeting_link_bundle");
            }
            if (this.meetingLinkBundle != null) {
                // putAll copies the entries, so adding the flag does not touch the stored bundle.
                meetingLinkBundle = new Bundle();
                meetingLinkBundle.putAll(this.meetingLinkBundle);
                meetingLinkBundle.putBoolean("show_meeting_details", false);
            }
            nextTaskIntent = args.getParcelable("next_task_intent");
        }

        Intent twoFAIntent = TwoFAActivity.Companion.createIntent(getContext(), domain, org_id, user_id, identity_id, userId, email, phone, appLinkBundle, meetingLinkBundle, nextTaskIntent);
        twoFAIntent.putExtra("login_by_biometric", loginByBiometric);
        twoFAIntent.putExtra("is_phone_number_primary", loginPresenter.isPhoneNumberPrimary());
        startActivity(twoFAIntent);

        // Reset only after the intent is built, so the 2FA screen still learns whether this was a
        // biometric login.
        loginByBiometric = false;
    }

    /**
     * Receives the result of an SSO round trip, cancels any biometric prompt, refreshes the
     * fingerprint button and logs in with the token.
     */
    @Override
    public void onAchieveAccessToken(String accessToken,
                                     String ssoDomain,
                                     String ssoOrgId,
                                     Bundle appLinks) {
        Log.d(TAG, "onAchieveAccessToken(), user={}, domain={}, appLinkBundle={}", accessToken, ssoDomain, appLinks);
        // If the arguments contain meeting_link_bundle, getMeetingLinkUri and onDismiss3 later
        // replace this value with the arguments' bundle.
        this.meetingLinkBundle = appLinks;
        if (biometricHelper != null) {
            biometricHelper.cancelAuthentication();
        }
        updateFingerprintButton();
        loginWithToken(accessToken, ssoDomain, ssoOrgId);
    }

    /**
     * An SSO-provided domain wins, and an empty one falls back to the portal field. The org id is
     * passed through unchanged.
     */
    protected void loginWithToken(String accessToken, String ssoDomain, String ssoOrgId) {
        if (loginPresenter != null) {
            String domain = !TextUtils.isEmpty(ssoDomain) ? ssoDomain : getSiteDomain();
            loginPresenter.loginWithAccessToken(domain, accessToken, ssoOrgId, true);
        }
    }

    /**
     * Besides returning the URI, this method reloads the meetingLinkBundle field from the
     * arguments whenever the key is present.
     */
    protected Uri getMeetingLinkUri() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("meeting_link_bundle")) {
            meetingLinkBundle = args.getBundle("meeting_link_bundle");
        }
        return MeetingLinkUtils.getMeetingUri(meetingLinkBundle);
    }

    /**
     * Returns true while the flipper can step back. Inputs are cleared unless the page stepped
     * back to is the password page (child 2). Returns false to let the activity handle back normally.
     */
    @Override
    public boolean handleBackPress() {
        if (flipper != null && flipper.goBack()) {
            if (flipper.getDisplayedChild() != 2) {
                clearInputs();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends a successful login. At most one follow-up is queued, in order of priority: the app
     * link, then next_task_intent from the arguments, then the meeting link. Each runs only on a
     * MainActivity or DashboardActivity. The host activity is finished whichever branch runs.
     */
    @Override
    public void onDismiss3() {
        Activity activity = getActivity();
        // Once the fragment is detached there is no activity to finish or navigate from, so
        // nothing is done.
        if (activity == null) {
            return;
        }
        // The HUD is not hidden here. onDestroy releases it when the fragment goes away with the
        // finished activity.
        showProgress();
        // Inside onboarding, any notification intent is queued first and navigation continues with
        // the intent the onboarding activity saved.
        if (activity instanceof OnBoardingActivity) {
            Intent intent = activity.getIntent();
            runNotificationIntent(intent);
            AppNavigator.start(activity, ((OnBoardingActivity) getActivity()).getSavedIntent());
        }
        // The field is refreshed from the arguments before the branches below decide which
        // follow-up to queue.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("meeting_link_bundle")) {
                this.meetingLinkBundle = args.getBundle("meeting_link_bundle");
            }
        }
        // The app link is handled only when the queued task is given a main or dashboard activity.
        if (appLinkBundle != null) {
            TaskQueue.getInstance().add(new ActivityTask() {
                @Override
                public boolean shouldRun(Activity activity) {
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    AppConfig.handleAppLink(appLinkBundle);
                }
            });
        } else if (args != null && args.getParcelable("next_task_intent") != null) {
            // The intent is started only if isOwnActivity resolves it to this app, and that check
            // also strips its URI grant flags.
            Log.d(TAG, "Have next task intent, will handle after login");
            Intent nextTask = args.getParcelable("next_task_intent");
            TaskQueue.getInstance().add(new ActivityTask() {
                @Override
                public boolean shouldRun(Activity activity) {
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    if (isOwnActivity(activity, nextTask)) {
                        activity.startActivity(nextTask);
                    }
                }
            });
        } else if (meetingLinkBundle != null) {
            // A copy with show_meeting_details false is handed to MeetingLinkUtils. Its three
            // handler callbacks open the pre-join screen, the join screen or the waiting room,
            // depending on what the link resolves to.
            Bundle args2 = new Bundle();
            args2.putAll(meetingLinkBundle);
            args2.putBoolean("show_meeting_details", false);
            // Cleared so a later call does not queue the same meeting link again.
            meetingLinkBundle = null;
            TaskQueue.getInstance().add(new ActivityTask() {
                @Override
                public boolean shouldRun(Activity activity) {
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    MeetingLinkUtils.handleMeetingLink(activity, args2, new MeetingLinkUtils.MeetingLinkHandler() {
                        @Override
                        public void onBinderReady(Context context, String cpid, Uri meetingLink, UserBinder acceptor) {
                            PreJoinMeetingActivity.startWithBinder(context, cpid, meetingLink, acceptor);
                        }

                        @Override
                        public void onMeetingUri(Context context, Uri meetingLink, boolean inPersonMeeting, boolean forceOpenInBrowser) {
                            HandleJoinMeetActivity.startWithOptions(context, meetingLink, inPersonMeeting, forceOpenInBrowser);
                        }

                        @Override
                        public void onJoinData(Context context, JoinMeetingData data, UserBinder host) {
                            WaitingRoomActivity.start(context, data, host);
                        }
                    });
                }
            });
        }
        // Runs on every path that reaches this point, including when nothing was queued.
        activity.finish();
    }

    @Override
    public void showError(String message) {
    }

    /**
     * Only the code reaches showMessage, and the message text is dropped.
     */
    @Override
    public void showError(int errorCode, String message) {
        showMessage(errorCode);
    }

    /**
     * Warms Glide's cache with the portal logo without showing it.
     */
    @Override
    public void preloadLogo(String logoUrl) {
        Log.d(TAG, "downloadLogoOnly: logoUrl={}", logoUrl);
        // Integer.MIN_VALUE is Glide's value for the original size, so the image is cached at full
        // resolution.
        Glide.with(getContext()).load(logoUrl).preload(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Configures the credentials page from the portal's group. The email/phone switch is shown
     * only when the group enables phone-number sign-up. With a null group the switch is hidden,
     * email is selected and the password visibility toggle is enabled.
     */
    @Override
    public void showPortal(Group2 group) {
        // Despite the name, this flag reflects phone-number sign-up and controls whether the
        // switch is visible.
        boolean hasPassword = group != null && group.isPhoneNumberSignUpEnabled();
        boolean phoneLoginAsDefault = group != null && group.isPhoneNumberPrimarySignUp();
        boolean hasPwd = group == null || group.isPasswordShowButtonEnabled();
        if (hasPassword) {
            emailPhoneSwitch.setVisibility(View.VISIBLE);
            // Prefilled values beat the group default: an email selects email, then a phone
            // selects phone, and only otherwise does the phone-primary setting decide.
            if (!TextUtils.isEmpty(email)) {
                emailPhoneSwitch.setPhoneSelected(false);
            } else if (!TextUtils.isEmpty(phone)) {
                emailPhoneSwitch.setPhoneSelected(true);
            } else {
                emailPhoneSwitch.setPhoneSelected(phoneLoginAsDefault);
            }
        } else {
            emailPhoneSwitch.setPhoneSelected(false);
            emailPhoneSwitch.setVisibility(View.GONE);
        }
        passwordLayout.setPasswordVisibilityToggleEnabled(hasPwd);
    }

    /**
     * Another success path from the presenter. When the flag is false the SSO-login preference is
     * set. If the flag is true and this is not a biometric login, enrollment is offered with the
     * typed identifier and password, and the method returns without finishing.
     */
    @Override
    public void setLoading(boolean phoneLogin) {
        // The SSO-login marker is written only when the argument is false.
        if (!phoneLogin) {
            SharedPrefsUtils.put(getContext(), "tag_sso_login", Boolean.TRUE);
        }

        // Uses the same test for phone mode as doLogin, so enrollment stores the identifier that
        // was actually used.
        if (loginPresenter.isPhoneLoginEnabled() && emailPhoneSwitch.isPhoneSelected()) {
            if (!loginByBiometric && phoneLogin) {
                String phoneNumber = phoneNumberView.getE164Number();
                phoneNumber = !TextUtils.isEmpty(phoneNumber) ? phoneNumber.trim() : phoneNumber;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Type 300 stores the trimmed E.164 number. The email branch below uses type
                    // 100, and onSuccess later maps these types back to a login method.
                    biometricHelper.startEnrollment(getSiteDomain(), phoneNumber, passwordEditText.getText().toString().trim(), 300, this);
                    return;
                }
            }
        } else if (emailEditText != null) {
            if (!loginByBiometric && phoneLogin) {
                String email = emailEditText.getText().toString();
                email = !TextUtils.isEmpty(email) ? email.trim() : email;
                if (!TextUtils.isEmpty(email)) {
                    biometricHelper.startEnrollment(getSiteDomain(), email, passwordEditText.getText().toString().trim(), 100, this);
                    return;
                }
            }
        }
        // Reached after a biometric login, when the argument is false or when the identifier is
        // empty. In each case the flow finishes without enrollment.
        loginByBiometric = false;
        onDismiss3();
    }

    @Override
    public void showProgress() {
        ProgressHudManager.show(getActivity(), null, false);
    }

    /**
     * Continues SSO with the redirect URL that other code stored in preferences under
     * key_sso_login_url.
     */
    @Override
    public void showNextStep() {
        String redirectUrl = SharedPrefsUtils.get(getContext(), "key_sso_login_url", "");
        launchSsoLogin(Uri.parse(redirectUrl));
    }

    @Override
    public void hideProgress() {
        ProgressHudManager.hide();
    }

    /**
     * Runs after the presenter accepts the domain. An initial SSO option is used directly. With
     * the site-name feature on, the option is fetched for the derived domain, and if that fetch
     * fails the credentials page is shown. With the feature off, the credentials page is shown
     * straight away.
     */
    @Override
    public void checkDomainSuccess() {
        Log.d(TAG, "checkDomainSuccess(), mInitialSsoOption={}", ssoOption);
        if (ssoOption != null) {
            handleSsoOption(ssoOption);
        } else {
            if (isSiteNameEnabled()) {
                String domain = getSiteDomain();
                // The result is stored in domainViewModel, and handleSsoOption resolves the page
                // from that stored option through getSsoType.
                domainViewModel.fetchSsoOption(domain, new Callback<SsoOption>() {
                    @Override
                    public void onCompleted(SsoOption ssoOption) {
                        handleSsoOption(ssoOption);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // A failed lookup still lets the user sign in with a password.
                        showSsoPage();
                    }
                });
            } else {
                this.showSsoPage();
            }
        }
    }

    /**
     * Starts from a generic title and message with an OK button. Codes 413 and 429 replace all
     * three with their own text and a Dismiss button. Code 3000 changes the text only when the
     * device has no network, and any other code keeps the generic dialog.
     */
    @Override
    public void showMessage(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        int title = R.string.Something_went_wrong;
        int positiveText = R.string.OK;
        switch (messageId) {
            case 413: {
                title = R.string.Too_Many_Requests;
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                positiveText = R.string.Dismiss;
                break;
            }
            case 429: {
                title = R.string.Too_many_attempts;
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
                positiveText = R.string.Dismiss;
                break;
            }
            case 3000:
                // With a network present, 3000 keeps the generic wording.
                if (!UiUtils.isNetworkAvailable(getActivity())) {
                    title = R.string.No_Internet_Connection;
                    message = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
            default:
                break;
        }
        builder.setTitle(title).setMessage(message).setPositiveButton(positiveText, null);
        builder.show();
    }

    /**
     * The dialog appears only while the app is in the foreground and the org group's status is 200
     * or 300. In every other case the call has no visible effect.
     */
    private void showErrorDialog(int errorType) {
        if (UiUtils.isForeground(getContext())
                && (SessionManager.getInstance().getOrgSession().getGroup().getStatus() == 200
                || SessionManager.getInstance().getOrgSession().getGroup().getStatus() == 300)) {
            BillingExpiredDialog dialog = BillingExpiredDialog.newInstance(errorType);
            // Dismissing the dialog starts the onboarding logout intent, so the user leaves this
            // screen.
            dialog.setOnDismissListener(new BillingExpiredDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    Intent intent = OnBoardingActivity.createLogoutIntent(getContext(), true);
                    startActivity(intent);
                }
            });
            dialog.showDialog(getActivity().getSupportFragmentManager());
        }

    }

    /**
     * Binds the flipper here, so flipper stays null until onCreateView has run.
     */
    private void initToolbar(View fragmentView) {
        flipper = (MXViewFlipper) fragmentView.findViewById(R.id.login_flipper);
        Toolbar mToolBar = (Toolbar) fragmentView.findViewById(R.id.login_toolbar);
        // The toolbar arrow goes through the activity's own back handling, the same path as the
        // system back key.
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Both flags are read from ConfigManager on every call, so a change in configuration takes
     * effect at the next check.
     */
    private static boolean isSiteNameEnabled() {
        return ConfigManager.getInstance().isEnabled(R.bool.enable_site_name);
    }

    private static boolean isSsoFeatureEnabled() {
        return ConfigManager.getInstance().isEnabled(R.bool.enable_sso);
    }

    /**
     * Shown when checkSsoOptions fails on the SSO link path.
     */
    private void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
                .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Binds the portal page. The field is prefilled with the passed domain, or, when only an email
     * or phone was passed, with the SDK client's base domain.
     */
    private void initSiteNameViews(View fragmentView) {
        continueButton = fragmentView.findViewById(R.id.login_continue);
        continueButton.setOnClickListener(this);

        urlErrorMsg = fragmentView.findViewById(R.id.tv_url_error_msg);
        textErrorMsg = fragmentView.findViewById(R.id.text_error_msg);
        errorGroup = fragmentView.findViewById(R.id.group_error_msg);

        TextView subtitle = fragmentView.findViewById(R.id.tv_login_subtitle);
        subtitle.setText(R.string.Enter_your_portal_URL);

        siteNameEditText = fragmentView.findViewById(R.id.login_site_name);
        // The watcher is attached before the prefill, so setText immediately runs
        // updateContinueButton. With the feature off, the continue button keeps its layout state.
        if (isSiteNameEnabled()) {
            siteNameEditText.addTextChangedListener(siteNameWatcher);

            if (!TextUtils.isEmpty(domain)) {
                siteNameEditText.setText(domain);
            } else if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phone)) {
                // The user arrived with an identity but no domain, so the portal field starts from
                // the SDK client's base domain.
                siteNameEditText.setText(ChatClientDelegateImpl.getInstance().getBaseDomain());
            }
        }

        View tvPortalUrlHelp = fragmentView.findViewById(R.id.tv_portal_url_help);
        tvPortalUrlHelp.setOnClickListener(this);

        // The portal URL help link is hidden unless the enable_forget_portal_url flag is on.
        boolean enableForgotPortalUrlHelp = ConfigManager.getInstance().isEnabled(R.bool.enable_forget_portal_url);
        tvPortalUrlHelp.setVisibility(enableForgotPortalUrlHelp ? View.VISIBLE : View.GONE);

    }

    private void initSsoButtons(View fragmentView) {
        clientSsoButton = fragmentView.findViewById(R.id.btn_client_sso_login);
        employeeSsoButton = fragmentView.findViewById(R.id.btn_employee_sso_login);

        clientSsoButton.setOnClickListener(this);
        employeeSsoButton.setOnClickListener(this);
    }

    /**
     * Binds the credentials page. When an email is prefilled, the email field gets no IME or text
     * listeners, so edits there neither update the login button nor hide the error. The password
     * field always has both listeners.
     */
    private void initLoginViews(View fragmentView) {
        emailLayout = fragmentView.findViewById(R.id.layout_email_login);
        emailEditText = fragmentView.findViewById(R.id.login_email);
        // setText runs before any listener is attached, so the prefill fires no callbacks.
        if (!TextUtils.isEmpty(email)) {
            emailEditText.setText(email);
        } else {
            emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            emailEditText.setOnEditorActionListener(this);
            emailEditText.addTextChangedListener(this);
        }

        passwordEditText = fragmentView.findViewById(R.id.login_password);
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setOnEditorActionListener(this);
        passwordLayout = fragmentView.findViewById(R.id.input_password);

        forgetPasswordButton = (Button) fragmentView.findViewById(R.id.text_forget_password);
        forgetPasswordButton.setOnClickListener(this);

        ssoLoginText = fragmentView.findViewById(R.id.sso_login);
        ssoLoginText.setOnClickListener(this);
        ssoLoginText.setVisibility(isSsoEnabled() ? View.VISIBLE : View.GONE);

        poweredByLogo = fragmentView.findViewById(R.id.powered_by_belrazo);
        poweredByLogo.setOnClickListener(this);
        poweredByLogo.setVisibility(ConfigManager.getInstance().isEnabled(R.bool.hide_belrazo_logo) ? View.GONE : View.VISIBLE);

        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(getContext())) {
            poweredByLogo.setImageResource(R.drawable.powered_by_belrazo_white);
        }

        loginButton = fragmentView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        emailPhoneSwitch = (EmailPhoneNumberSwitch) fragmentView.findViewById(R.id.switch_email_or_phone);
        emailPhoneSwitch.setOnClickListener(this);
        // Swaps the email and phone inputs, drops focus from the password field and re-evaluates
        // the login button for the new mode. phoneNumberView is assigned below, before any user
        // can change the selection.
        emailPhoneSwitch.setOnSelectedListener(isPhone -> {
            if (isPhone) {
                emailLayout.setVisibility(View.GONE);
                phoneNumberView.setVisibility(View.VISIBLE);
            } else {
                phoneNumberView.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
            }
            // Clearing focus here is intended to stop the keyboard from staying on the password
            // field while the input above it changes.
            if (passwordEditText != null && passwordEditText.hasFocus()) {
                passwordEditText.clearFocus();
            }
            updateLoginButton(isPhone);
        });

        // The fragment manager lets the phone view open its own dialogs, and this fragment
        // receives number changes through onPhoneNumberChanged.
        phoneNumberView = fragmentView.findViewById(R.id.phone_number_view_login);
        phoneNumberView.setFragmentManager(getFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);
        if (!TextUtils.isEmpty(phone)) {
            phoneNumberView.setE164PhoneNumber(phone);
        }

        // The portal field layout is hidden when the site-name feature is off, which matches
        // getSiteDomain ignoring the field in that case.
        fragmentView.findViewById(R.id.input_site_name).setVisibility(isSiteNameEnabled() ? View.VISIBLE : View.GONE);
        ((TextInputLayout) fragmentView.findViewById(R.id.input_site_name)).setHint(getString(R.string.Your_Portal_URL));

        fingerprintButton = (ImageButton) fragmentView.findViewById(R.id.login_fingerprint);
        fingerprintButton.setOnClickListener(this);
        updateFingerprintButton();

        TextView textVersion = fragmentView.findViewById(R.id.tv_version);
        // The version text shows as "name (code)". The second argument to getVersionName is its
        // fallback name.
        String versionName = UiUtils.getVersionName(requireContext(), "8.4.5");
        String versionCode = UiUtils.getVersionCode(requireContext());
        textVersion.setText(String.format("%s (%s)", versionName, versionCode));
    }

    /**
     * The init methods run before attachView so that presenter callbacks find bound views. When
     * the domain page is skipped, the portal config is loaded for the derived domain and the
     * choice page is shown. The flipper page is always chosen from the arguments, not from saved
     * state.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        initToolbar(fragmentView);
        initSiteNameViews(fragmentView);
        initLoginViews(fragmentView);
        initSsoButtons(fragmentView);

        // From here on, presenter results can call back into this fragment until onDestroyView
        // calls cleanup.
        loginPresenter.attachView(this);

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed,
        // even though the view model outlives the view.
        ssoViewModel.getSsoOptionLiveData().observe(getViewLifecycleOwner(), ssoOptionObserver);

        // loadPortalConfig is intended to lead to showPortal and preloadLogo for the derived
        // domain.
        if (!shouldShowDomainPage()) {
            loginPresenter.loadPortalConfig(getSiteDomain());
            flipper.setDisplayedChild(1);
        } else {
            flipper.setDisplayedChild(0);
        }


        // Restoring after the init methods means saved text replaces the values prefilled from the
        // arguments.
        if (savedInstanceState != null) {
            if (isSiteNameEnabled()) {
                String site = savedInstanceState.getString("site");
                if (site != null && siteNameEditText != null) {
                    siteNameEditText.setText(site);
                }
            }
            String email = savedInstanceState.getString("email");
            if (email != null && emailEditText != null) {
                emailEditText.setText(email);
            }

            String pwd = savedInstanceState.getString("pwd");
            if (pwd != null && passwordEditText != null) {
                passwordEditText.setText(pwd);
            }
        }

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressHudManager.release(getActivity());
    }

    /**
     * Detaches the presenter and the SSO observer when the view goes away. The fragment instance
     * and its arguments remain.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loginPresenter != null) {
            loginPresenter.cleanup();
        }

        ssoViewModel.getSsoOptionLiveData().removeObserver(ssoOptionObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFingerprintButton();
    }

    /**
     * Writes only non-empty values under "site", "email" and "pwd", the keys onCreateView reads
     * back. The site value uses getDisplayText(true).
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isSiteNameEnabled() && siteNameEditText != null && siteNameEditText.getDisplayText(true) != null) {
            String site = siteNameEditText.getDisplayText(true).toString();
            if (!TextUtils.isEmpty(site)) {
                outState.putString("site", site);
            }
        }

        if (emailEditText != null && emailEditText.getText() != null) {
            String email = emailEditText.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                outState.putString("email", email);
            }
        }

        if (passwordEditText != null && passwordEditText.getText() != null) {
            String pwd = passwordEditText.getText().toString();
            if (!TextUtils.isEmpty(pwd)) {
                outState.putString("pwd", pwd);
            }
        }
    }

    /**
     * Dispatches on the view id, one branch for each button or link wired in the init methods.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.login_button) {
            doLogin();
        } else if (id == R.id.text_forget_password) {
            openForgotPassword();

        } else if (id == R.id.login_fingerprint) {
            if (biometricHelper != null) {
                biometricHelper.performFingerprint2(getActivity(), getSiteDomain(), this);
            }
        } else if (id == R.id.sso_login) {
            // An initial SSO option wins, and its internal idpId is used.
            if (null != this.ssoOption) {
                launchSsoLogin(buildSsoUri(ssoOption.internalIdpId));
            } else {
                // With the site-name feature on, the option fetched for the typed domain supplies
                // the idpId. With it off, checkSsoOptions first makes sure the org and SSO data
                // are loaded.
                if (isSiteNameEnabled()) {
                    launchSsoLogin(buildSsoUri(domainViewModel.getSsoOption().internalIdpId));
                } else {
                    // Success builds the URL through getSsoLoginUri, and any failure shows the
                    // network error dialog.
                    checkSsoOptions(new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            launchSsoLogin(getSsoLoginUri());
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            showNetworkError();
                        }
                    });
                }
            }
        } else if (id == R.id.powered_by_belrazo) {
            PoweredByLogoHelper.open(getContext(), false);

        } else if (id == R.id.switch_email_or_phone) {
            // isShown is true while the email input is visible, so the click switches to phone,
            // and switches back otherwise.
            emailPhoneSwitch.setPhoneSelected(emailLayout.isShown());

        } else if (id == R.id.login_continue) {
            onLoginContinue();
        } else if (id == R.id.btn_client_sso_login) {
            // The client button uses the client idpId, taken from the initial option when there is
            // one and otherwise from the domain view model.
            if (null != this.ssoOption) {
                launchSsoLogin(buildSsoUri(ssoOption.clientIdpId));
            } else {
                launchSsoLogin(buildSsoUri(domainViewModel.getSsoOption().clientIdpId));
            }
        } else if (id == R.id.btn_employee_sso_login) {
            // Type 4 starts SSO with the employee idpId, and type 2 (employees sign in with a
            // password) shows the password page. Other types do nothing.
            int type = getSsoType();
            if (type == 4) {
                if (null != this.ssoOption) {
                    launchSsoLogin(buildSsoUri(ssoOption.internalIdpId));
                } else {
                    launchSsoLogin(buildSsoUri(domainViewModel.getSsoOption().internalIdpId));
                }
            } else if (type == 2) {
                showSsoPage();
            }
        } else if (id == R.id.tv_portal_url_help) {
            startActivity(PortalUrlHelpActivity.newIntent(getActivity()));
        }

    }

    /**
     * Reads the arguments that newInstance wrote. Keys that were left out come back as null, and
     * showInputDomainPage falls back to false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            appLinkBundle = args.getBundle("app_link");
            email = args.getString("email");
            phone = args.getString("phone");
            domain = args.getString("domain");
            ssoOption = args.getParcelable("sso_option");
            orgId = args.getString("org_id");
            showInputDomainPage = args.getBoolean("show_input_domain_page", false);
        }

        // Both view models are scoped to the activity, so this fragment needs a FragmentActivity
        // host by the time onCreate runs.
        ssoViewModel = ViewModelProviders.of(getActivity()).get(SsoViewModel2.class);
        domainViewModel = ViewModelProviders.of(getActivity()).get(SsoViewModel.class);

        // setData gives the presenter the configured base domain.
        loginPresenter = new LoginPresenterImpl();
        loginPresenter.setData(getString(R.string.moxo_base_domain));

        biometricHelper = new BiometricPromptHelper(getActivity());
    }

    /**
     * Only the DONE action, set on the password field, starts login. NEXT on the email field falls
     * through to the default focus move.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            doLogin();
        }
        // Returning false leaves the IME's own handling of the action in place.
        return false;
    }

    /**
     * Receives credentials from the biometric prompt and replays them through the presenter. The
     * flag is raised first so that the presenter's callbacks skip enrollment and cancel the prompt
     * on error.
     */
    @Override
    public void onSuccess(String username, String password, int type) {
        if (!UiUtils.checkReady(getContext(), () -> {
            retryLoginWithCredentials(username, password, type);
        })) {
            return;
        }

        loginByBiometric = true;
        if (loginPresenter != null) {
            // 100: email and password, 200: access token, 300: phone number and password
            switch (type) {
                case 100:
                    loginPresenter.loginWithEmail(getSiteDomain(), username, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()), true);
                    break;
                case 300:
                    loginPresenter.loginWithPhone(getSiteDomain(), username, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()));
                    break;
                case 200:
                    // For type 200 the stored user name holds the access token and the stored
                    // password holds the org id, so they are passed as loginWithToken's token and
                    // org id.
                    String ssoDomain = null;
                    loginWithToken(username, ssoDomain, password);
                    break;
                default:
                    // Entries without a known type are checked against the two sentinel user ids
                    // and sent to token login. Any other user name falls back to email login.
                    if ("hybrid_sso_login_user_id".equals(username) || "pure_sso_login_user_id"
                            .equals(username)) {
                        loginWithToken(username, null, password);
                        break;
                    } else {
                        loginPresenter.loginWithEmail(getSiteDomain(), username, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()), true);
                        break;
                    }
            }
        }
    }

    /**
     * Passed to checkReady as the rerun action, and it resubmits the same credentials and type.
     */
    private void retryLoginWithCredentials(String username, String password, int type) {
        onSuccess(username, password, type);
    }


    /**
     * A phone edit re-evaluates the button with the phone-mode rules, whatever mode the switch
     * shows.
     */
    @Override
    public void onPhoneNumberChanged(PhoneNumber phoneNumber) {
        updateLoginButton(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs for password edits, and for email edits when no email was prefilled. It re-checks the
     * button for the current mode and hides a visible error group.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLoginButton(emailPhoneSwitch.isPhoneSelected());
        if (errorGroup != null && errorGroup.isShown()) {
            errorGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Enables login only when the identifier and the password are both present. In phone mode the
     * number must pass isValidNumber. In email mode the trimmed text must pass
     * UrlUtils.isValidEmail.
     */
    private void updateLoginButton(boolean isPhoneLogin) {
        if (isPhoneLogin) {
            if (phoneNumberView != null && phoneNumberView.isValidNumber() && !TextUtils.isEmpty(passwordEditText.getText())) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        } else {
            // Only the ends are trimmed here, while doLogin removes every space before it
            // validates.
            boolean valid = emailEditText.getText() != null && UrlUtils.isValidEmail(emailEditText.getText().toString().trim());
            if (valid && !TextUtils.isEmpty(passwordEditText.getText())) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    }

    /**
     * Shown only when the helper reports biometric login enabled. It is refreshed on resume and
     * after an SSO token arrives.
     */
    private void updateFingerprintButton() {
        fingerprintButton.setVisibility(biometricHelper != null && biometricHelper.isBiometricLoginEnabled() ? View.VISIBLE : View.GONE);
    }

    private void openForgotPassword() {
        startActivity(ForgotPasswordActivity.createIntent(getActivity(), getSiteDomain()));
    }

    /**
     * Fetches the org group into the session, and checkSsoOptions relies on this when the org id
     * is missing.
     */
    private void fetchSsoConfig(Callback<Group2> callback) {
        SessionManager.getInstance().getOrgSession().fetchGroup(callback);
    }

    /**
     * Disabled only when the site-name feature is on and the field's display text is blank after
     * trimming. Otherwise enabled.
     */
    private void updateContinueButton() {
        if (isSiteNameEnabled() && TextUtils.isEmpty(siteNameEditText.getDisplayText(false).toString().trim())) {
            continueButton.setEnabled(false);
        } else {
            continueButton.setEnabled(true);
        }
    }

    /**
     * Moves to page 1, the client or employee choice, after hiding the URL error and removing
     * focus from the portal field.
     */
    private void showLoginPage() {
        if (flipper != null) {
            if (urlErrorMsg != null) {
                urlErrorMsg.setVisibility(View.GONE);
            }
            if (siteNameEditText != null) {
                siteNameEditText.clearFocus();
            }
            flipper.setDisplayedChild(1);
        }
    }

    /**
     * Flipper children are 0 for the portal URL, 1 for the client / employee choice (showLoginPage)
     * and 2 for the email/phone and password page with its SSO link. Calling this again while on
     * that page leaves error text and focus untouched.
     */
    private void showSsoPage() {
        ViewFlipper flipper = this.flipper;
        if (flipper != null) {
            if (flipper.getDisplayedChild() == 2)
                return;
            if (urlErrorMsg != null) {
                urlErrorMsg.setVisibility(View.GONE);
            }
            if (siteNameEditText != null) {
                siteNameEditText.clearFocus();
            }
            flipper.setDisplayedChild(2);
            ssoLoginText.setVisibility(isSsoEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With the site-name feature on, the link appears when the domain or initial option resolves
     * to type 1. With it off, the SSO feature flag must be on and getLoginType must resolve to
     * type 1.
     */
    private boolean isSsoEnabled() {
        if (isSiteNameEnabled()) {
            return getSsoType() == 1;
        } else {
            // getLoginType falls back to the cached identity providers while the session option
            // has not been fetched yet.
            int type = getLoginType();
            return isSsoFeatureEnabled() && type == 1;
        }
    }

    // The SSO type is resolved from the initial or the domain's SSO option, not from the passed one.
    private void handleSsoOption(SsoOption ssoOption) {
        // Types 2 and 4 (a client IdP) show the client / employee choice. Type 3 starts SSO at once
        // with the passed option's idpId. Any other type shows the password page.
        int ssoType = getSsoType();
        if (ssoType != 2) {
            if (ssoType == 3) {
                launchSsoLogin(buildSsoUri(ssoOption.internalIdpId));
                return;
            }
            if (ssoType != 4) {
                showSsoPage();
                return;
            }
        }

        showLoginPage();
    }

    /**
     * Re-checks the SSO link on each change of the session SSO option. isSsoEnabled uses this
     * option only when the site-name feature is off.
     */
    private final Observer<SsoOption> ssoOptionObserver = new Observer<SsoOption>() {
        @Override
        public void onChanged(@Nullable SsoOption ssoOption) {
            ssoLoginText.setVisibility(isSsoEnabled() ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Starts SSO by handing the URI to the host activity, and clears the biometric flag first.
     */
    private void launchSsoLogin(Uri uri) {
        Log.d(TAG, "launchSsoLogin() uri={}", uri);
        loginByBiometric = false;

        FragmentActivity activity = getActivity();
        // A host that does not implement UriCallback receives nothing, and the call has no further
        // effect.
        if (activity instanceof UriCallback) {
            ((UriCallback) activity).openSsoLoginUrl(uri);
        }
    }

    /**
     * Every edit of the portal field re-checks the continue button and hides a stale URL error.
     */
    private final TextWatcher siteNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateContinueButton();
            if (urlErrorMsg != null) {
                urlErrorMsg.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
