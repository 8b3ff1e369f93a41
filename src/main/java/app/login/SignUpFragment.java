/*
 * Drives a sign-up and verification screen whose pages sit in a ViewFlipper: 0 email or phone
 * entry, 1 code entry, 2 invited welcome, 3 password and profile, 4 existing-account login, 5
 * conflict. onCreate turns the bundle from the static create*Args factories into a mode, prefilled
 * user data and a LoginPresenter, and flags bad bundles so onViewCreated exits early. The
 * presenter answers through LoginView callbacks, which switch pages via showPage and post delayed
 * steps on one Handler; pendingTask lets dismissLogin and onDestroyView cancel the timer.
 * Existing-account paths end in routeToMoxoScheme, and submit first passes an org-settings check
 * and an optional terms dialog.
 */
package app.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLogoView;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.util.Log;

import config.AppConfig;
import navigation.AppNavigator;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.binder.model.AccountEntity;
import app.binder.model.GroupMember;

import app.callback.ProfileInteractorImpl;

import app.board.SessionManager;

import api.ResponseData;

import app.util.ActivityTask;
import app.util.PhoneFormatter;
import app.util.SharedPrefsUtils;
import app.util.TaskQueue;
import app.util.UrlUtils;

import biometric.BiometricPromptHelper;

import core.AppContext;

import java.net.URL;
import app.deeplink.AppUiUtils;
import java.util.Objects;

/**
 * Implements LoginView so the presenter can drive the pages, and BackPressInterceptor so
 * handleBackPress can step back between pages; returning false there hands the press back to the
 * caller.
 */
public class SignUpFragment extends BaseFragment implements LoginView, BaseActivity2.BackPressInterceptor {
    public static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Bundle keys shared by the create*Args factories and onCreate; KEY_PREF_APP_BASE_DOMAIN is
     * instead a shared-preferences key written in onSignedIn.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_OBJECT_ID = "object_id";
    private static final String KEY_ITEM_ID = "item_id";
    private static final String KEY_PHONE_NUMBER = "is_phone_number";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_SIGN_UP_TOKEN = "sign_up_token";
    private static final String KEY_QR_TOKEN = "qr_token";
    private static final String KEY_CODE = "code";
    private static final String KEY_APP_LINK = "app_link";
    private static final String KEY_PREF_APP_BASE_DOMAIN = "key_pref_app_base_domain";

    /**
     * Mode values stored under KEY_TYPE: TYPE_EMAIL_VALIDATE drives the email or phone
     * verification pages, and TYPE_EMAIL_VERIFICATION the token-based sign-up that opens straight
     * on page 3. Any other value leaves argsInvalid set.
     */
    private static final int TYPE_EMAIL_VALIDATE = 100;
    private static final int TYPE_EMAIL_VERIFICATION = 200;

    /**
     * Tag that lets onClickPositive and onClickNegative tell the terms dialog apart from other
     * CommonDialogs.
     */
    private static final String TERMS_OF_SERVICE_TAG = "terms_of_service";
    private static final String KEY_IS_NORMAL_USER = "is_normal_user";

    private Toolbar toolbar;
    private ViewFlipper viewFlipper;

    private TextView emailErrorView;
    private EditText emailEdit;
    private EditPhoneNumberView phoneEdit;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private View continueButton;
    private View emailGroup;

    private MXVerifyCodeView verifyCodeView;
    private TextView verifySubtitle;
    private TextView verifyErrorView;
    private TextView countdownView;
    private TextView sendButton;
    private View verifyConfirmedView;
    private View codeSentView;

    private TextInputLayout invitedIdLayout;
    private EditText invitedIdEdit;

    private TextView titleView;
    private MXPasswordView passwordView;
    private TextInputLayout firstNameLayout;
    private EditText firstNameEdit;
    private TextInputLayout lastNameLayout;
    private EditText lastNameEdit;
    private TextInputLayout jobTitleLayout;
    private EditText jobTitleEdit;
    private View submitButton;
    private View loginButton;

    /**
     * Verification or invitation code. It is set from arguments, replaced when a full code is
     * typed, and cleared on partial input or a failed check, so submitSignUp sends whatever
     * remains here.
     */
    private String code = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the countdown and every 1.5
     * s and 2 s delayed page step are posted here.
     */
    private final Handler handler = new Handler();
    private LoginPresenter presenter;

    private int type = TYPE_EMAIL_VALIDATE;
    /**
     * Whether the flow is for a basic-type user. It decides which presenter slot gets the QR
     * token, whether the job title field shows and which submit call is made; showPage(0) resets
     * it from arguments.
     */
    private boolean isNormalUser = false;
    /**
     * Optional QR token from arguments; routeToMoxoScheme drops it when the normal-user argument
     * is true.
     */
    @Nullable
    private String qrToken;
    /**
     * User being signed up, built from the object and item ids in the arguments or accepted in
     * showUserInfo. It prefills page 3, and while it is set a back press from page 3 returns to
     * page 2.
     */
    private GroupMember signUpUser;
    /**
     * Fixed by arguments or the user record; when empty, getEmailInput and getPhoneInput fall back
     * to what is typed in the fields.
     */
    private String emailInput;
    private String phoneInput;
    /**
     * Set in onCreate when the bundle lacks what its mode needs; onViewCreated then presses back
     * without binding any view.
     */
    private boolean argsInvalid;
    private TextView existedSubtitle;

    /**
     * Package-private because ApiCompletionCallback and LoginCallback read it. Where it is empty,
     * the logo and the org-settings lookup fall back to MepClientInternal.getBaseDomain2().
     */
    @Nullable
    String domain;

    /**
     * Common end of every existing-account login button. A non-empty QR token is dropped when the
     * KEY_IS_NORMAL_USER argument is true; the isNormalUser field is only the default when the key
     * is absent. Routing then goes by stored account records when onboarding is enabled, or by the
     * linked session otherwise.
     */
    private void routeToMoxoScheme(String accountEmail, String accountPhone) {
        String qrToken = this.qrToken;
        if (!TextUtils.isEmpty(qrToken) && getArguments().getBoolean(KEY_IS_NORMAL_USER, isNormalUser)) {
            qrToken = null;
        }
        if (AppConfig.isOnboardingEnabled()) {
            routeWithCurrentAccount(accountEmail, accountPhone, qrToken);
        } else {
            routeWithSession(accountEmail, accountPhone, qrToken);
        }
    }

    /**
     * Posted at once by showSignUpSuccess and re-posted every second. The first run shows 60 and
     * the sixtieth shows 1. The next run, about 60 s after the start, finds secondsLeft at 0 and
     * calls dismissLogin to bring back the resend button.
     */
    private final class ResendCountdown implements Runnable {

        private int secondsLeft = 60;

        public void run() {
            if (secondsLeft <= 0) {
                dismissLogin();
            } else {
                // Stops without rescheduling once the timer has been cancelled (pendingTask
                // cleared) or the fragment has no context, so getResources below is not reached
                // while detached.
                if (pendingTask == null || getContext() == null) {
                    return;
                }
                countdownView.setText(getResources().getString(R.string.Resend_in_xs, secondsLeft));
                --secondsLeft;
                handler.postDelayed(this, 1000L);
            }
        }
    }

    /**
     * Posted by showSignInScreen with a 2 s delay, so the code-sent notice shows briefly before
     * dismissLogin restores the resend button.
     */
    private final class ResetVerifyStateTask implements Runnable {

        public void run() {
            dismissLogin();
        }
    }

    /**
     * The runnable currently posted on handler for the verify page, or null. showSignUpSuccess and
     * showSignInScreen assign it; dismissLogin and onDestroyView remove it from the handler and
     * null it.
     */
    private Runnable pendingTask = null;

    /**
     * Takes a bundle from one of the create*Args factories; onCreate reads it back.
     */
    public static SignUpFragment newInstance(@NonNull Bundle args) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void applyBackground(View view) {
        if (AppConfig.isOnboardingEnabled()) {
            view.setBackgroundResource(R.drawable.on_boarding_bg);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Shows the per-page logo only in onboarding mode, configured for the argument domain or, when
     * that is empty, the base domain; otherwise the view takes no space.
     */
    private void setupLogo(MXCompoundedLogoView view) {
        if (AppConfig.isOnboardingEnabled()) {
            view.configure(Gravity.START | Gravity.CENTER_VERTICAL, false, true,
                    TextUtils.isEmpty(domain) ? MepClientInternal.getBaseDomain2() : domain);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the flipper and then prepares that page's state, and callers rely on these side
     * effects. For example, page 0 forgets the chosen user and inputs, and page 1 clears any
     * previous code.
     */
    private void showPage(int index) {
        viewFlipper.setDisplayedChild(index);
        if (index == 0) {
            setBackNavigationIcon(true);
            signUpUser = null;
            emailInput = null;
            phoneInput = null;
            // Restores the mode from arguments, undoing the override taken from the user record in
            // onCreate.
            isNormalUser = getArguments().getBoolean(KEY_IS_NORMAL_USER, false);
        } else if (index == 1) {
            setBackNavigationIcon(true);
            // Subtitle target: the email for an existing user. For a new user it is the phone
            // typed in the field, or the fixed phoneInput formatted for display when one came from
            // arguments or the user record.
            String accountDisplay;
            if (!presenter.isNewUser()) {
                accountDisplay = getEmailInput();
            } else if (TextUtils.isEmpty(phoneInput)) {
                accountDisplay = phoneEdit.getInternationalNumber();
            } else {
                accountDisplay = PhoneFormatter.formatPhoneNumber(phoneInput);
            }
            String verifySubtitleText = getResources().getString(R.string.We_just_sent_a_verification_code_to_your_email, accountDisplay);
            verifySubtitle.setText(verifySubtitleText);
            // Clears any old code, error and confirmed mark so the page opens ready for input.
            dismissVerification();
        } else if (index == 3) {
            // The back arrow is hidden on the submit page, and any earlier in-use error on the
            // invited-id field is cleared.
            setBackNavigationIcon(false);
            setEmailError(false, null);
            // Sign-up mode shows the fixed account in the invited-id field, with email preferred
            // over phone. In this mode onCreate guarantees signUpUser, from which phoneInput came,
            // so the phone is formatted from it.
            if (isSignUpType()) {
                titleView.setText(R.string.Create_your_account);
                invitedIdLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(emailInput)) {
                    invitedIdLayout.setHint(getResources().getString(R.string.Email_Address));
                    invitedIdEdit.setText(emailInput);
                } else if (!TextUtils.isEmpty(phoneInput)) {
                    invitedIdLayout.setHint(getResources().getString(R.string.Phone_Number));
                    invitedIdEdit.setText(PhoneFormatter.formatUserPhone(signUpUser));
                }
            } else {
                titleView.setText(R.string.Setup_your_profile);
                invitedIdLayout.setVisibility(View.GONE);
            }
            if (signUpUser != null) {
                firstNameEdit.setText(signUpUser.getFirstName());
                lastNameEdit.setText(signUpUser.getLastName());
                jobTitleEdit.setText(signUpUser.getTitle());
                // Admin-type users may edit their names only when the presenter reports an expired
                // password; every other case leaves both name fields enabled.
                if (signUpUser.isAdminType()) {
                    boolean editable = presenter.isPasswordExpired();
                    firstNameLayout.setEnabled(editable);
                    lastNameLayout.setEnabled(editable);
                } else {
                    firstNameLayout.setEnabled(true);
                    lastNameLayout.setEnabled(true);
                }

            } else {
                firstNameEdit.setText("");
                lastNameEdit.setText("");
                jobTitleEdit.setText("");
                firstNameLayout.setEnabled(true);
                lastNameLayout.setEnabled(true);
            }
            // Job title is asked only of normal users.
            jobTitleLayout.setVisibility(isNormalUser ? View.VISIBLE : View.GONE);
            // The password is cleared on each visit so a value never carries over.
            passwordView.clearPassword();
        } else {
            setBackNavigationIcon(true);
        }
    }

    /**
     * Bundle for verifying an invited user known by object and item id. onCreate rebuilds the
     * GroupMember from those ids, and the non-empty code makes the page open on page 3.
     * isPhoneNumber picks whether the presenter gets the user's phone or email.
     */
    public static Bundle createVerifyArgs(@NonNull String domain, @NonNull GroupMember signUpUser, boolean isPhoneNumber, @NonNull String code) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        args.putInt(KEY_TYPE, TYPE_EMAIL_VALIDATE);
        args.putString(KEY_OBJECT_ID, signUpUser.getObjectId());
        args.putString(KEY_ITEM_ID, signUpUser.getId());
        args.putBoolean(KEY_PHONE_NUMBER, isPhoneNumber);
        args.putString(KEY_CODE, code);
        return args;
    }

    /**
     * Bundle for the plain flow. It has no code, so onCreate accepts it and the page opens on page
     * 0; an empty domain or QR token is left out rather than stored.
     */
    public static Bundle createEmailArgs(@NonNull String domain, String qrToken, boolean isNormalUser) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_EMAIL_VALIDATE);
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            args.putString(KEY_QR_TOKEN, qrToken);
        }
        args.putBoolean(KEY_IS_NORMAL_USER, isNormalUser);
        return args;
    }

    /**
     * Bundle for an invitation addressed to a bare email or phone: onCreate stores emailOrPhone as
     * phoneInput or emailInput according to the phoneNumber flag. Unlike the other factories, the
     * QR token is stored even when null or empty.
     */
    public static Bundle createAccountArgs(String domain, @NonNull String emailOrPhone, boolean phoneNumber,
                                           boolean isNormalUser, @NonNull String code, String qrToken) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        args.putInt(KEY_TYPE, TYPE_EMAIL_VALIDATE);
        args.putString(KEY_ACCOUNT, emailOrPhone);
        args.putBoolean(KEY_PHONE_NUMBER, phoneNumber);
        args.putBoolean(KEY_IS_NORMAL_USER, isNormalUser);
        args.putString(KEY_QR_TOKEN, qrToken);
        args.putString(KEY_CODE, code);
        return args;
    }

    /**
     * Bundle for the token-based sign-up mode. onCreate requires both the token and the user ids,
     * and onSignedIn replays the optional app-link bundle after sign-in.
     */
    public static Bundle createSignUpTokenArgs(@NonNull String domain, @NonNull String signUpToken,
                                               @NonNull GroupMember signUpUser,
                                               @Nullable String qrToken, Bundle appLinkParams) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_EMAIL_VERIFICATION);
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        args.putString(KEY_SIGN_UP_TOKEN, signUpToken);
        args.putString(KEY_OBJECT_ID, signUpUser.getObjectId());
        args.putString(KEY_ITEM_ID, signUpUser.getId());
        if (!TextUtils.isEmpty(qrToken)) {
            args.putString(KEY_QR_TOKEN, qrToken);
        }
        if (appLinkParams != null) {
            args.putBundle(KEY_APP_LINK, appLinkParams);
        }
        return args;
    }

    /**
     * Toggles the error on the invited-id field, with a warning icon at its end. It returns early
     * when the layout is already in the requested state, so a second enable keeps the first
     * message.
     */
    private void setEmailError(boolean enabled, String errorText) {
        if (invitedIdLayout.isErrorEnabled() == enabled) {
            return;
        }
        if (enabled) {
            invitedIdLayout.setErrorEnabled(true);
            invitedIdLayout.setError(errorText);
            // mutate gives this drawable its own state, so the filter below does not tint other
            // users of the resource. The LightingColorFilter multiplies each RGB channel by black
            // (zero) and then adds warning_red, so every pixel becomes warning_red while alpha
            // keeps the icon's shape.
            Drawable emailErrorIcon = getResources().getDrawable(R.drawable.ic_meet_warning).mutate();
            emailErrorIcon.setBounds(0, 0, emailErrorIcon.getIntrinsicWidth(), emailErrorIcon.getIntrinsicHeight());
            emailErrorIcon.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.warning_red)));
            invitedIdEdit.setCompoundDrawables(null, null, emailErrorIcon, null);
        } else {
            invitedIdLayout.setErrorEnabled(false);
            invitedIdEdit.setCompoundDrawables(null, null, null, null);
        }
    }

    private void setBackNavigationIcon(boolean shown) {
        if (shown) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Prefers the fixed email from arguments or the user record, and falls back to the trimmed
     * text of the email field.
     */
    private String getEmailInput() {
        if (TextUtils.isEmpty(emailInput)) {
            return getTrimmedText(emailEdit);
        }
        return emailInput;
    }

    /**
     * Same rule for the phone, falling back to the field's E.164 form.
     */
    private String getPhoneInput() {
        if (TextUtils.isEmpty(phoneInput)) {
            return phoneEdit.getE164Number();
        }
        return phoneInput;
    }

    /**
     * An EditText with no Editable yields an empty string rather than null.
     */
    private static String getTrimmedText(EditText editText) {
        Editable editable = editText.getText();
        return editable == null ? "" : editable.toString().trim();
    }

    /**
     * Routes by stored accounts for the domain or its alias. With no stored account it opens the
     * binder when multi-account is enabled, and otherwise starts onboarding. A stored account with
     * the same email and phone (compared null-safely, so two nulls match) finishes if the domain
     * is logged in and otherwise switches to it. A different identity gets a prompt before that
     * account is logged out, continuing in LoginCallback.
     */
    private void routeWithCurrentAccount(@Nullable String validEmail, @Nullable String validPhoneNumber, @Nullable String qrToken) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AccountEntity matched = AccountManager.getInstance().findAccountByDomainOrAlias(domain);
        if (matched == null) {
            if (AppConfig.isMultiAccountEnabled()) {
                MoxoSchemeActivity.openBinder(domain, validEmail, validPhoneNumber, qrToken, false);
            } else {
                MoxoSchemeActivity.startOnBoardingWithAppLink(domain, validEmail, validPhoneNumber, qrToken);
            }
        } else if (Objects.equals(matched.getEmail(), validEmail) &&
                Objects.equals(matched.getPhoneNumber(), validPhoneNumber)) {
            if (AppConfig.isDomainLoggedIn(domain)) {
                activity.finish();
            } else {
                // Reacts to the outcomes of switchAccount; its confirm and conflict hooks show
                // dialogs whose answers open the binder with the flag true or false.
                final AppConfig.SchemeListener listener = new AppConfig.SchemeListener() {
                    @Override
                    public void onFinish() {
                        activity.finish();
                    }

                    @Override
                    public void onClearScheme() {
                        AppConfig.setPendingSource(null);
                    }

                    public void onError(int code, String error) {
                        showGeneralError();
                    }

                    @Override
                    public void onAccountConfirm() {
                        AppConfig.showAddConfirm(matched, (dialogx, which) -> onPositiveChoice(validEmail, validPhoneNumber, qrToken, dialogx, which));
                    }

                    @Override
                    public void onAccountConflict() {
                        AppConfig.showSwitchConfirm(matched, (dialogx, which) -> onNegativeChoice(validEmail, validPhoneNumber, qrToken, dialogx, which));
                    }

                    // In the add-confirm dialog only the positive button proceeds, opening the
                    // binder with true.
                    private void onPositiveChoice(@Nullable String validEmail, @Nullable String validPhoneNumber, @Nullable String qrToken, DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MoxoSchemeActivity.openBinder(domain, validEmail, validPhoneNumber, qrToken, true);
                        }
                    }

                    // In the switch-confirm dialog only the neutral button proceeds, with false;
                    // other buttons do nothing.
                    private void onNegativeChoice(@Nullable String validEmail, @Nullable String validPhoneNumber, @Nullable String qrToken, DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            MoxoSchemeActivity.openBinder(domain, validEmail, validPhoneNumber, qrToken, false);
                        }
                    }
                };
                AppConfig.switchAccount(activity, matched, listener);
            }
        } else {
            MoxoSchemeActivity.showAlreadyLoggedInDialog((dialog, which) -> onLoginConfirmed(matched, validEmail, validPhoneNumber, qrToken, dialog, which));
        }
    }

    /**
     * Any edit hides the page-0 error and enables Continue only for a number the view judges
     * valid.
     */
    private void onPhoneNumberChanged(PhoneNumber phoneNumber) {
        emailErrorView.setVisibility(View.GONE);
        continueButton.setEnabled(phoneEdit.isValid());
    }

    /**
     * Static and given the activity captured in onViewCreated, which may be null.
     */
    private static void onToolbarBack(FragmentActivity activity, View v) {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void openContactUs(FragmentActivity activity, View v) {
        startActivity(ContactUsActivity.createIntent(activity, null));
    }

    /**
     * Three ways forward from page 0. When getEmailMode() is true, the phone field is the one
     * shown (see onSwitchSelected), so registration starts with its E.164 number. A guest user
     * records the email and skips verification straight to page 3. Otherwise sign-in starts with
     * the typed email.
     */
    private void onContinueClicked(View v) {
        if (emailPhoneSwitch.getEmailMode()) {
            presenter.startRegistration(phoneEdit.getE164Number());
        } else if (presenter.isGuestUser()) {
            presenter.updateEmail(getTrimmedText(emailEdit));
            showPage(3);
        } else {
            presenter.startSignIn(getTrimmedText(emailEdit));
        }
    }

    /**
     * emailMode true shows the phone field and hides the email group. Continue is re-evaluated for
     * whichever input became visible, so a switch never keeps a state that belonged to the other
     * input.
     */
    private void onSwitchSelected(boolean emailMode) {
        if (emailMode) {
            emailGroup.setVisibility(View.GONE);
            phoneEdit.setVisibility(View.VISIBLE);
            continueButton.setEnabled(phoneEdit.isValid());
        } else {
            emailGroup.setVisibility(View.VISIBLE);
            phoneEdit.setVisibility(View.GONE);
            continueButton.setEnabled(UrlUtils.isEmail(getTrimmedText(emailEdit)));
        }
    }

    /**
     * Focusing the code boxes after a failed check clears the wrong code and its error, so typing
     * starts fresh.
     */
    private void onVerifyFocusChanged(boolean hasFocus) {
        if (hasFocus && verifyCodeView.isErrorEnabled()) {
            dismissVerification();
        }
    }

    /**
     * Checks automatically once the typed length equals getmEtNumber(), the view's box count. With
     * six boxes, the sixth digit stores the code, locks the boxes and resend button, and calls
     * checkAccount. Shorter text clears code and the error state, so a partial code never reaches
     * submitSignUp.
     */
    private void onCodeChanged(String oldText, String newText) {
        verifyErrorView.setVisibility(View.GONE);
        if (newText.length() == verifyCodeView.getmEtNumber()) {
            code = newText;
            verifyCodeView.setEnabled(false);
            sendButton.setEnabled(false);
            presenter.checkAccount(newText);
        } else {
            code = null;
            verifyCodeView.setErrorEnabled(false);
        }
    }

    /**
     * Disabled until the presenter answers, so repeated taps send one request; dismissLogin or
     * setProgressStep enable it again.
     */
    private void onResendClicked(View v) {
        sendButton.setEnabled(false);
        presenter.resendVerificationCode();
    }

    private void onInvitedContinue(View v) {
        showPage(3);
    }

    @Override
    public void showSignUpSuccess() {
        // Code sent: the countdown starts at once, and the resend and code-sent views stay hidden
        // until it ends.
        pendingTask = new ResendCountdown();
        handler.post((Runnable) pendingTask);
        countdownView.setVisibility(View.VISIBLE);
        codeSentView.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    @Override
    public void showSignInScreen() {
        // Shows the code-sent notice; 2 s later ResetVerifyStateTask restores the resend button.
        pendingTask = new ResetVerifyStateTask();
        handler.postDelayed((Runnable) pendingTask, 2000L);
        countdownView.setVisibility(View.GONE);
        codeSentView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
    }

    @Override
    public void showUserInfo(@Nullable GroupMember user) {
        // Code accepted: the user is kept only when its basic-type flag matches the current mode.
        // After the confirmed mark shows for 1.5 s with input locked, onUserChecked picks the
        // page.
        if (user != null && user.isBasicType() == isNormalUser) {
            signUpUser = user;
        }
        verifyConfirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> onUserChecked(user), 1500L);
        verifyCodeView.setEnabled(false);
        sendButton.setEnabled(false);
    }

    /**
     * A null user goes to page 3 to create one, a user of the expected kind to page 2, and any
     * other kind to the conflict page. dismissLogin first stops the timer left running on page 1.
     */
    private void onUserChecked(GroupMember user) {
        dismissLogin();
        if (user == null) {
            showPage(3);
        } else if (user.isBasicType() == isNormalUser) {
            showPage(2);
        } else {
            showConflict();
        }
    }

    /**
     * The four handlers here behave alike, each forwarding its email and phone to
     * routeToMoxoScheme.
     */
    private void onEmailExistingClick(String validEmail, String validPhoneNumber, View v) {
        routeToMoxoScheme(validEmail, validPhoneNumber);
    }

    private void onPhoneExistingClick(String validEmail, String validPhoneNumber, View v) {
        routeToMoxoScheme(validEmail, validPhoneNumber);
    }

    private void onLoginNotifyClick(String email, String phone, View v) {
        routeToMoxoScheme(email, phone);
    }

    private void onLoginClick(String email, String phone, View v) {
        routeToMoxoScheme(email, phone);
    }

    /**
     * Reached 1.5 s after showEmailConflict's confirmation. It stops the verify timer, binds the
     * login button to this email and phone, and opens page 4.
     */
    private void showExistingAccount(String email, String phone) {
        dismissLogin();
        loginButton.setOnClickListener((v) -> onLoginClick(email, phone, v));
        showPage(4);
    }

    @Override
    public void showConflict() {
        showPage(5);
    }

    @Override
    public void onVerificationDone() {
        showPage(1);
    }

    /**
     * Resend from the session-expired dialog: new users register again with the phone and others
     * sign in again with the email; page 1 then opens with the code cleared.
     */
    private void onResendDialogClick(DialogInterface dialog, int which) {
        if (presenter.isNewUser()) {
            presenter.startRegistration(getPhoneInput());
        } else {
            presenter.startSignIn(getEmailInput());
        }
        onVerificationDone();
    }

    @Override
    public void showAccountNotFound() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Single-button dialog; dismissing it any other way sends no new code.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.Session_Expired)
                .setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(R.string.Send_New_Verification_Code, this::onResendDialogClick)
                .show();
    }

    @Override
    public void showGeneralError() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.showSomethingWentWrongAlert(activity, null);
        }
    }

    /**
     * Acts only in validate mode: it returns to page 0 with Continue disabled and an
     * inactive-account message for phone or email. showPage(0) clears the stored inputs but leaves
     * this message visible until the next edit hides it.
     */
    private void showAccountInactive(boolean isPhoneNumber) {
        dismissLogin();
        if (isVerifyType()) {
            continueButton.setEnabled(false);
            emailErrorView.setText(isPhoneNumber ?
                    R.string.The_account_associated_with_this_phone_number_is_no_longer_active :
                    R.string.The_account_associated_with_this_email_address_is_no_longer_active);
            emailErrorView.setVisibility(View.VISIBLE);
            showPage(0);
        }
    }

    /**
     * Reads KEY_CODE from arguments, not the code field, so it stays true after a failed check
     * clears the field.
     */
    private boolean hasInvitationCode() {
        return isVerifyType() && !TextUtils.isEmpty(getArguments().getString(KEY_CODE));
    }

    private boolean isVerifyType() {
        return type == TYPE_EMAIL_VALIDATE;
    }

    private boolean isSignUpType() {
        return type == TYPE_EMAIL_VERIFICATION;
    }

    /**
     * Returns false, leaving the press unhandled, in sign-up mode, in invitation flows and on page
     * 0. Page 1 also stops its timer. Page 3 goes back to page 2 when a user was found, and every
     * other page returns to page 0. Example: on page 5 a press shows page 0 and returns true.
     */
    @Override
    public boolean handleBackPress() {
        if (!isVerifyType() || hasInvitationCode()) {
            return false;
        }
        final int currentIndex = viewFlipper.getDisplayedChild();
        if (currentIndex == 0) {
            return false;
        }
        if (currentIndex == 1) {
            dismissLogin();
        } else if (currentIndex == 3 && signUpUser != null) {
            showPage(2);
            return true;
        }
        showPage(0);
        return true;
    }

    @Override
    public void cancelLogin() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    @Override
    public void showRateLimited() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.Too_Many_Requests)
                .setMessage(R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    @Override
    public void onSignedIn(boolean newUser) {
        // After sign-in, stores the domain in preferences, reads it back and starts biometric
        // enrollment for the phone or email with the typed password. Only onDismiss3 carries the
        // flow on; onSuccess does nothing.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        BiometricPromptHelper biometricPromptHelper = new BiometricPromptHelper(activity);
        String pwd = passwordView.getPassword();
        BiometricPromptHelper.BiometricListener callback = new BiometricPromptHelper.BiometricListener() {
            @Override
            public void onSuccess(String mailOrNumber, String errorMsg, int code) {
            }

            @Override
            public void onDismiss3() {
                // A pending app link is queued to apply only when the task queue meets a
                // MainActivity or DashboardActivity.
                if (getArguments() != null && getArguments().containsKey(KEY_APP_LINK)) {
                    Bundle appLink = getArguments().getBundle(KEY_APP_LINK);
                    TaskQueue.getInstance().enqueue(new ActivityTask() {
                        @Override
                        public boolean shouldRun(Activity activity) {
                            return activity instanceof MainActivity || activity instanceof DashboardActivity;
                        }

                        @Override
                        public void run(Activity activity) {
                            AppConfig.setPendingAppLink(appLink);
                        }
                    });
                }
                AppConfig.setPendingSource("signup");
                // home opens for the new user, as after sign-in (LoginFragment)
                AppNavigator.start(activity, null);
            }
        };
        // Phone is used when the phone field was the visible one in validate mode, or when a fixed
        // phoneInput exists; otherwise the email is used.
        boolean isValidPhoneNumber = (isVerifyType() && emailPhoneSwitch.getEmailMode())
                || !TextUtils.isEmpty(phoneInput);
        // The reads on the following lines default to an empty string when nothing was stored.
        SharedPrefsUtils.put(getContext(), KEY_PREF_APP_BASE_DOMAIN, domain);
        if (isValidPhoneNumber) {
            biometricPromptHelper.startEnrollment(SharedPrefsUtils.get(getContext(), KEY_PREF_APP_BASE_DOMAIN, ""), getPhoneInput(), pwd, 300, callback);
        } else {
            biometricPromptHelper.startEnrollment(SharedPrefsUtils.get(getContext(), KEY_PREF_APP_BASE_DOMAIN, ""), getEmailInput(), pwd, 100, callback);
        }
    }

    @Override
    public void dismissLogin() {
        if (pendingTask != null) {
            handler.removeCallbacks((Runnable) pendingTask);
            pendingTask = null;
        }
        countdownView.setVisibility(View.GONE);
        codeSentView.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
    }

    @Override
    public void dismissVerification() {
        verifyCodeView.clearCode();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        verifyErrorView.setVisibility(View.GONE);
        verifyConfirmedView.setVisibility(View.GONE);
    }

    @Override
    public void onClickNegative(CommonDialog d) {
        super.onClickNegative(d);
        // Only the terms dialog, found by its tag, opens the policies.
        if (TERMS_OF_SERVICE_TAG.equals(d.getTag())) {
            AppUiUtils.showPolicies(getActivity());
        }
    }

    @Override
    public void onClickPositive(CommonDialog d) {
        super.onClickPositive(d);
        // Agreeing to the terms is the last step before submitSignUp.
        if (TERMS_OF_SERVICE_TAG.equals(d.getTag())) {
            submitSignUp();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        argsInvalid = true;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        type = args.getInt(KEY_TYPE);
        qrToken = args.getString(KEY_QR_TOKEN);
        String signUpToken = args.getString(KEY_SIGN_UP_TOKEN);
        domain = args.getString(KEY_DOMAIN);
        code = args.getString(KEY_CODE);
        isNormalUser = args.getBoolean(KEY_IS_NORMAL_USER, false);
        String account = args.getString(KEY_ACCOUNT);
        boolean isPhone = args.getBoolean(KEY_PHONE_NUMBER, false);
        String objId = args.getString(KEY_OBJECT_ID);
        String userId = args.getString(KEY_ITEM_ID);

        // With both ids there is a known user, and its email, phone and basic-type flag override
        // those of the arguments.
        if (!TextUtils.isEmpty(objId) && !TextUtils.isEmpty(userId)) {
            signUpUser = new GroupMember(objId, userId);
            emailInput = signUpUser.getEmail();
            phoneInput = signUpUser.getPhoneNumber();
            isNormalUser = signUpUser.isBasicType();
        }

        // In validate mode a bundle with no code is the plain entry flow. With a code, either the
        // known user or a non-empty account is needed. Example: a code, no ids, an account and a
        // false phone flag make the account the emailInput, and the bundle is valid.
        if (type == TYPE_EMAIL_VALIDATE) {
            if (TextUtils.isEmpty(code)) {
                argsInvalid = false;
            } else if (signUpUser != null) {
                argsInvalid = false;
            } else if (TextUtils.isEmpty(account)) {
                argsInvalid = true;
            } else if (isPhone) {
                phoneInput = account;
                argsInvalid = false;
            } else {
                emailInput = account;
                argsInvalid = false;
            }
        } else if (type == TYPE_EMAIL_VERIFICATION) {
            if (signUpUser != null) {
                isNormalUser = signUpUser.isBasicType();
            }
            // Sign-up mode needs both a token and the user.
            argsInvalid = TextUtils.isEmpty(signUpToken) || signUpUser == null;
        }
        // Validate mode gives the QR token to the second presenter slot for non-normal users and
        // to the third for normal ones, and passes phoneInput or emailInput by the phone flag;
        // sign-up mode uses the token constructor.
        if (isVerifyType()) {
            this.presenter = new LoginPresenterImpl(domain,
                    isNormalUser ? null : qrToken,
                    isNormalUser ? qrToken : null,
                    isPhone ? phoneInput : emailInput,
                    isPhone);
        } else {
            presenter = new LoginPresenterImpl(domain, signUpToken, signUpUser, qrToken);
        }
        presenter.setData(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_signup, container, false);
        mRootView.setBackgroundColor(
                getResources().getColor(AppConfig.isOnboardingEnabled() ? R.color.clr_m0_onboarding_background : R.color.white));
        return mRootView;
    }

    /**
     * Cancels the countdown or reset task so it cannot touch views after they are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pendingTask != null) {
            handler.removeCallbacks((Runnable) pendingTask);
            pendingTask = null;
        }
    }

    /**
     * Binds each flipper page's views and listeners in page order and picks the start page. Only
     * then does it attach the presenter and ask it for the password rules via loadUserProfile.
     */
    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        FragmentActivity activity = getActivity();
        // Bad arguments: it leaves via a back press before any view is bound, so the presenter is
        // never attached.
        if (argsInvalid) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }
        toolbar = (Toolbar) root.findViewById(R.id.signup_toolbar);
        toolbar.setNavigationOnClickListener(v -> onToolbarBack(activity, v));
        toolbar.setBackgroundColor(getResources().getColor(AppConfig.isOnboardingEnabled() ? R.color.clr_m0_onboarding_background : R.color.white));
        ImageView logoView = root.findViewById(R.id.iv_belrazo_logo);
        // On Android 10 and later the logo is excluded from forced dark rendering, and a white
        // variant is used in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logoView.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && UiUtils.isDarkMode(getActivity())) {
            logoView.setImageResource(R.drawable.ic_m0_belrazo_logo_white);
        }
        logoView.setVisibility(AppConfig.isOnboardingEnabled() ? View.VISIBLE : View.GONE);
        viewFlipper = (ViewFlipper) root.findViewById(R.id.signup_viewflipper);
        /* email page, index: 0 */
        applyBackground(root.findViewById(R.id.email_content_view));
        setupLogo(root.findViewById(R.id.signup_email_page_logo));
        emailErrorView = (TextView) root.findViewById(R.id.signup_email_page_error);
        emailGroup = root.findViewById(R.id.signup_email_page_email_group);
        emailEdit = (EditText) root.findViewById(R.id.signup_email_page_email);
        emailEdit.addTextChangedListener(new SimpleTextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailErrorView.setVisibility(View.GONE);
                continueButton.setEnabled(UrlUtils.isEmail(s.toString().trim()));
            }
        });
        phoneEdit = (EditPhoneNumberView) root.findViewById(R.id.signup_email_page_edit_phone_number);
        phoneEdit.setFragmentManager(getFragmentManager());
        phoneEdit.setPhoneNumberWatcher(this::onPhoneNumberChanged);
        emailPhoneSwitch = (EmailPhoneNumberSwitch) root.findViewById(R.id.signup_email_page_switch);
        continueButton = root.findViewById(R.id.signup_email_page_continue);
        // Continue starts disabled; the text watcher and phone watcher enable it only for a valid
        // entry.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(this::onContinueClicked);
        emailPhoneSwitch.setOnSelectedListener(this::onSwitchSelected);

        // SSO users start on the phone field, with the email group hidden and the switch set to
        // the mode that shows the phone. The switch itself is visible only for locked accounts.
        emailGroup.setVisibility(presenter.isSsoUser() ? View.GONE : View.VISIBLE);
        phoneEdit.setVisibility(presenter.isSsoUser() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setVisibility(presenter.isAccountLocked() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setEmailMode(presenter.isSsoUser());

        /* verify page, index: 1 */
        applyBackground(root.findViewById(R.id.verification_content_view));
        setupLogo(root.findViewById(R.id.signup_verify_page_logo));
        countdownView = (TextView) root.findViewById(R.id.signup_verify_page_count);

        verifySubtitle = (TextView) root.findViewById(R.id.signup_verify_page_subtitle);
        verifyCodeView = (MXVerifyCodeView) root.findViewById(R.id.signup_verify_page_code);
        verifyCodeView.setFocusable(true);
        verifyCodeView.setOnChildFocusChangeListener(this::onVerifyFocusChanged);
        verifyCodeView.setOnCodeChangeListener(this::onCodeChanged);

        verifyConfirmedView = root.findViewById(R.id.signup_verify_page_confirmed);
        verifyErrorView = (TextView) root.findViewById(R.id.signup_verify_page_error);
        sendButton = (TextView) root.findViewById(R.id.signup_verify_page_send);
        sendButton.setOnClickListener(this::onResendClicked);
        codeSentView = root.findViewById(R.id.signup_verify_page_code_sent);

        /* invited page continued, index: 2 */
        applyBackground(root.findViewById(R.id.invited_content_view));
        setupLogo(root.findViewById(R.id.signup_invited_page_logo));
        View invitedContinue = root.findViewById(R.id.signup_invited_page_continue);
        invitedContinue.setOnClickListener(this::onInvitedContinue);

        /* submit page, index: 3 */
        applyBackground(root.findViewById(R.id.submit_content_view));
        setupLogo(root.findViewById(R.id.signup_submit_page_logo));

        // One listener moves focus on the IME next action across the submit page fields (see
        // onEditorAction).
        OnEditorActionListener editorActionListener = this::onEditorAction;
        titleView = (TextView) root.findViewById(R.id.signup_submit_page_title);
        invitedIdLayout = (TextInputLayout) root.findViewById(R.id.signup_submit_page_invited_id_group);
        invitedIdEdit = (EditText) root.findViewById(R.id.signup_submit_page_invited_id);
        passwordView = (MXPasswordView) root.findViewById(R.id.password_view);
        passwordView.setHintText(AppContext.getString(R.string.Password));
        // The password visibility toggle follows the presenter's two-factor flag.
        passwordView.setPasswordVisibilityToggleEnabled(presenter.isTwoFactorEnabled());

        passwordView.setOnEditorActionListener(editorActionListener);
        firstNameLayout = (TextInputLayout) root.findViewById(R.id.signup_submit_page_first_name_group);
        firstNameEdit = (EditText) root.findViewById(R.id.signup_submit_page_first_name);
        firstNameEdit.setOnEditorActionListener(editorActionListener);
        // Typing in, or focusing, the first name clears the required-field error set by
        // showRequiredError.
        firstNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstNameLayout.setErrorEnabled(false);
                firstNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    firstNameLayout.setErrorEnabled(false);
                    firstNameLayout.setError(null);
                }
            }
        });
        lastNameLayout = (TextInputLayout) root.findViewById(R.id.signup_submit_page_last_name_group);
        lastNameEdit = (EditText) root.findViewById(R.id.signup_submit_page_last_name);
        jobTitleLayout = (TextInputLayout) root.findViewById(R.id.signup_submit_page_job_title_group);
        jobTitleEdit = (EditText) root.findViewById(R.id.signup_submit_page_job_title);
        submitButton = (View) root.findViewById(R.id.signup_submit_page_submit);
        submitButton.setOnClickListener(this::onSubmitClicked);

        /* existed page, index: 4 */
        applyBackground(root.findViewById(R.id.existed_content_view));
        setupLogo(root.findViewById(R.id.signup_existed_page_logo));
        existedSubtitle = (TextView) root.findViewById(R.id.signup_existed_page_subtitle);
        loginButton = root.findViewById(R.id.signup_existed_page_login);
        // The subtitle names the account when the presenter has a display name.
        String accountName = presenter.getDisplayName();
        if (TextUtils.isEmpty(accountName)) {
            existedSubtitle.setText(R.string.Welcome_back_Please_log_in_to_continue);
        } else {
            existedSubtitle.setText(getString(R.string.Welcome_back_to_x_Please_log_in_to_continue, accountName));
        }

        /* conflict page, index: 5 */
        applyBackground(root.findViewById(R.id.conflict_content_view));
        setupLogo(root.findViewById(R.id.signup_conflict_page_logo));
        View contactUs = root.findViewById(R.id.signup_conflict_page_contact_us);
        contactUs.setOnClickListener(v -> openContactUs(activity, v));

        // Sign-up mode and invitation flows start straight on page 3; the plain flow begins at
        // page 0.
        if (isSignUpType()) {
            showPage(3);
        } else if (hasInvitationCode()) {
            showPage(3);
        } else {
            showPage(0);
        }
        // Attached only after every view exists, since presenter callbacks write to them.
        presenter.attachView(this);
        presenter.loadUserProfile(domain);
    }

    /**
     * Handles only IME next, chaining invited id, then password (its inner et_password field),
     * then first name, then last name. Returning false for other actions or ids leaves them to
     * default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_NEXT) {
            return false;
        }
        int id = v.getId();
        if (id == R.id.signup_submit_page_invited_id) {
            passwordView.requestFocus();
            return true;
        } else if (id == R.id.et_password) {
            firstNameEdit.requestFocus();
            return true;
        } else if (id == R.id.signup_submit_page_first_name) {
            lastNameEdit.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Validates, then fetches org settings for the domain or the base domain; UserCheckCallback
     * then either submits or shows the terms dialog first.
     */
    private void onSubmitClicked(View v) {
        if (validateInputs()) {
            setEmailError(false, null);
            SessionManager.getInstance().getSessionInfo().fetchOrgSettings(
                    TextUtils.isEmpty(domain) ? MepClientInternal.getBaseDomain2() : domain,
                    new UserCheckCallback(this));
        }
    }

    /**
     * Checks the password rules and a non-empty first name, running both checks so both errors can
     * show at once; last name and job title are not checked. Focus leaves both fields before
     * errors are set, and focusing the first name again clears its error.
     */
    private boolean validateInputs() {
        DimenUtil.hideKeyboard(getActivity());
        passwordView.clearPasswordFocus();

        boolean isValid = true;
        boolean validatePassword = passwordView.validatePassword(passwordView.getPassword());
        if (!validatePassword) {
            passwordView.updateErrorState(true);
            isValid = false;
        }

        firstNameEdit.clearFocus();

        if (TextUtils.isEmpty(getTrimmedText(firstNameEdit))) {
            isValid = false;
            showRequiredError(firstNameLayout);
        }

        lastNameEdit.clearFocus();

        return isValid;
    }

    /**
     * The text is the word icon, two spaces, then the localized message. The span from 0 to 4
     * covers exactly those four letters, so only they are replaced, by the drawable aligned to the
     * baseline, and the spaces separate it from the message.
     */
    private void showRequiredError(TextInputLayout textView) {
        String required = AppContext.getString(R.string.Required_field);
        String icon = "icon";
        SpannableString errorSpanText = new SpannableString(icon + "  " + required);
        // the leading placeholder text is drawn as the error icon
        ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.verify_password_error_icon, ImageSpan.ALIGN_BASELINE);
        errorSpanText.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setErrorEnabled(true);
        textView.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2);
        textView.setError(errorSpanText);
    }

    /**
     * Final step. Sign-up mode registers with the details through the token presenter. Otherwise
     * normal users create a new account and others sign in, both with the current code field; the
     * client id comes from resources.
     */
    final void submitSignUp() {
        final String password = passwordView.getPassword();
        final String firstName = getTrimmedText(firstNameEdit);
        final String lastName = getTrimmedText(lastNameEdit);
        final String clientId = getString(R.string.moxo_client_id);
        final String title = getTrimmedText(jobTitleEdit);
        if (isSignUpType()) {
            presenter.registerWithDetails(password, firstName, lastName, title, clientId);
        } else if (isNormalUser) {
            presenter.signUpWithNewAccount(code, firstName, lastName, title, password, clientId);
        } else {
            presenter.signInWithAccount(code, firstName, lastName, password, clientId);
        }
    }

    /**
     * The fragment listens to both buttons, and the tag lets onClickPositive and onClickNegative
     * recognise this dialog.
     */
    final void showTermsDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DimenUtil.hideKeyboard(activity);
        super.showDialog(new CommonDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.Terms_of_Service)
                .setMessage(R.string.By_creating_an_account_you_agree)
                .setPositiveButton(getString(R.string.I_agree).toUpperCase(), this)
                .setNegativeButton(R.string.View_terms_policies, this)
                .build(), TERMS_OF_SERVICE_TAG);
    }

    /**
     * No-network alert. Retry posts task to a new Handler on the current thread's looper, so it
     * runs after the click returns; Dismiss drops it.
     */
    @Override
    public void retryAfterDelay(@NonNull Runnable task) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String title = getResources().getString(R.string.No_Internet_Connection);
        String description = getResources().getString(R.string.Please_try_again_once_you_have_a_network_connection);
        MXAlertDialog.showAlert(activity, title, description, R.string.Retry, R.string.Dismiss, new MXAlertDialog.AlertClickListener() {

            @Override
            public void onPositiveClick() {
                new Handler().post(task);
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    @Override
    public void showUserProfile(@NonNull ResponseData response) {
        // Feeds the password rules from loadUserProfile to the password view, and is skipped when
        // that view was never bound.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(response);
        }
    }

    /**
     * Code rejected: step 100 shows the wrong-code message and 200 the expired-code message, while
     * any other step shows no message but still marks the boxes in error. Clearing code and
     * enabling input and resend lets the user retry.
     */
    @Override
    public void setProgressStep(int step) {
        code = null;
        if (step == 100) {
            //handle invalid code
            verifyErrorView.setText(R.string.Incorrect_verification_code_Please_try_again);
            verifyErrorView.setVisibility(View.VISIBLE);
        } else if (step == 200) {
            verifyErrorView.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
            verifyErrorView.setVisibility(View.VISIBLE);
        }
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /**
     * The account already exists. In sign-up mode a fixed email or phone gets an inline error on
     * page 3, and page 4 shows only when both are missing. Invitation and guest flows go to page 4
     * at once. The plain flow first shows the confirmed mark for 1.5 s, then calls
     * showExistingAccount.
     */
    @Override
    public void showEmailConflict(@Nullable String email, @Nullable String phone) {
        if (isSignUpType()) {
            if (!TextUtils.isEmpty(emailInput)) {
                setEmailError(true, getString(R.string.Email_already_in_use));
            } else if (!TextUtils.isEmpty(phoneInput)) {
                setEmailError(true, getString(R.string.Phone_number_already_in_use));
            } else {
                loginButton.setOnClickListener((v) -> onEmailExistingClick(email, phone, v));
                showPage(4);
            }
        } else if (hasInvitationCode()) {
            loginButton.setOnClickListener((v) -> onPhoneExistingClick(email, phone, v));
            showPage(4);
        } else if (presenter.isGuestUser()) {
            loginButton.setOnClickListener((v) -> onLoginNotifyClick(email, phone, v));
            showPage(4);
        } else {
            verifyConfirmedView.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> showExistingAccount(email, phone), 1500L);
            verifyCodeView.setEnabled(false);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Shows the confirmed mark, then after 1.5 s reports an inactive account via
     * showAccountInactive, which acts only in validate mode.
     */
    @Override
    public void navigateAfterLogin(boolean isPhoneNumber) {
        verifyConfirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> showAccountInactive(isPhoneNumber), 1500L);
        verifyCodeView.setEnabled(false);
        sendButton.setEnabled(false);
    }

    /**
     * A positive answer to the session-based already-logged-in dialog unlinks the session;
     * ApiCompletionCallback starts onboarding once that succeeds.
     */
    private void onSchemeConfirmed(@Nullable String validEmail, @Nullable String validPhoneNumber, @Nullable String qrToken, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MepClient.unlink(new ApiCompletionCallback(this, validEmail, validPhoneNumber, qrToken));
        }
    }

    /**
     * A positive answer logs out the other stored account; LoginCallback routes on when the logout
     * reports back.
     */
    private void onLoginConfirmed(AccountEntity account, @Nullable String validEmail, @Nullable String validPhoneNumber, @Nullable String qrToken, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AccountManager.getInstance().logoutAccount2(account, new LoginCallback(this, validEmail, validPhoneNumber, qrToken));
        }
    }

    /**
     * Session-based routing when onboarding is off. Without a linked session it starts onboarding.
     * A linked user whose email or phone differs gets the already-logged-in dialog, and the same
     * user just closes the activity.
     */
    public void routeWithSession(@Nullable String validEmail, @Nullable String validPhoneNumber, @Nullable String qrToken) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!MepClient.isLinked()) {
            MoxoSchemeActivity.startOnBoardingWithAppLink(domain, validEmail, validPhoneNumber, qrToken);
            return;
        }
        UserBase user = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (!Objects.equals(user.getEmail(), validEmail) ||
                !Objects.equals(user.getPhoneNumber(), validPhoneNumber)) {
            MoxoSchemeActivity.showAlreadyLoggedInDialog((dialog, which) -> onSchemeConfirmed(validEmail, validPhoneNumber, qrToken, dialog, which));
        } else {
            activity.finish();
        }
    }

    /**
     * No-op before and after hooks, so the email watcher overrides only onTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
