/*
 * Shows the pre-login unlock screen and picks one of three login layouts (email, single SSO, two
 * SSO) plus a biometric button and sign-up, QR scan and contact-us entries. SSO options are read
 * from preferences in onViewCreated. They are then fetched through the activity-scoped view model
 * when the network is up: at once in onStart, or later through a one-shot connection listener.
 * Each result re-resolves ssoType and refreshes the views. Clicks open onboarding, open an SSO URL
 * built for the chosen identity provider, run a biometric prompt, or start contact us or the QR
 * scanner. The presenter reports back through the UnlockView methods, which may start two-factor
 * verification, offer biometric enrollment, or forward a pending meeting link before finishing the
 * host activity.
 */
package app.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.login.UriCallback;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.Callback;
import app.config2.ConfigManager;
import app.contactus.ContactUsConfig;
import core.AppContext;
import app.deeplink.AppUiUtils;
import app.deeplink.GroupJoinLinkHandler;
import app.deeplink.MeetLinkHandler;
import app.deeplink.SsoHelper;
import app.deeplink.SsoViewModel2;
import app.deeplink.ViewTintUtils;
import config.AppConfig;
import app.helper.LogReportHelper;
import app.meet.joinmeeting.MeetingLinkUtils;
import module.ModuleManager;
import dynamicmodule.ModuleInstaller.InstallState;
import ssotype.SsoTypeResolver;
import app.util.ActivityTask;
import app.util.SharedPrefsUtils;
import app.util.SnackbarUtil;
import app.util.TaskQueue;
import biometric.BiometricPromptHelper;
import org.json.JSONException;
import org.json.JSONObject;
import permission.PermissionRequester;

/**
 * Acts as the presenter's view, as the click listener for its own buttons and as the receiver of
 * biometric prompt results. The presenter, biometric helper, permission requester and view model
 * are all created in onCreate, before any of these callbacks can fire.
 */
public class UnlockingFragment extends Fragment implements UnlockView, View.OnClickListener, BiometricPromptHelper.BiometricListener {
    private static final String TAG = "UnlockingFragment";
    private static final String TAG_SSO_LOGIN = "tag_sso_login";
    private static final int REQUEST_CODE_CONTACT_US = 100;
    private static final int REQUEST_CODE_SCAN_QRCODE = 1001;

    /**
     * Static, so it is shared by every instance and outlives the fragment. It is set by
     * showMockOrgId and read by buildSsoUri, which falls back to the session group's id while it
     * is empty.
     */
    private static String ssoOrgId = null;
    /**
     * Static and non-null from the start, so updateSignUpViews can read clientIdpId before any
     * fetch has finished. It is replaced wholesale by the fetch callback or by
     * readLocalSsoOptions.
     */
    private static SsoOption ssoOption = new SsoOption();

    private SessionManager connectivityMonitor;
    private BiometricPromptHelper fingerprintManager;
    private PermissionRequester permissionHelper;
    private SsoViewModel2 viewModel;
    /**
     * Becomes true only after a fetched option has been applied to an attached fragment. The
     * connection listener checks it so it does not fetch again once options are on screen.
     */
    private boolean ssoOptionsLoaded = false;
    /**
     * Starts at 0, which updateLoginLayout treats as the email layout. Values 2, 3 and 4 choose
     * the SSO layouts and gate biometric login in isFingerprintAvailable.
     */
    private int ssoType = 0;
    /**
     * Marks that the login now running was started from a biometric prompt. It is set in onSuccess
     * and cleared after sign-up, login info, SSO and dismissal, so enrollment is not offered again
     * for a biometric login.
     */
    private boolean loginByBiometric = false;

    private View fingerprintLayout;
    private ImageButton fingerprintButton;
    private View contactUsLayout;
    private MaterialButton contactUsButton;
    private TextView scanText;
    private ImageView scanIcon;
    private View scanGroup;

    private Group emailLoginGroup;
    private Group oneSsoLoginGroup;
    private Group twoSsoLoginGroup;

    private MaterialButton signUpButton;
    private TextView titleView;
    private TextView subtitleView;
    private Button loginButton;
    private MaterialButton sharedSsoButton;
    private MaterialButton clientSsoButton;
    private MaterialButton employeeSsoButton;

    private UnlockContract presenter;

    /**
     * Shared result handler for every SSO option fetch. checkSsoOptions also wraps it, so the
     * views update the same way no matter which path started the fetch.
     */
    private final Callback<SsoOption> ssoOptionsCallback = new Callback<SsoOption>() {
        @Override
        public void onCompleted(SsoOption option) {
            ssoOption = option;
            // Unlike readLocalSsoOptions, which passes the stored idps_valid flag, a freshly
            // fetched option is always resolved as valid.
            ssoType = SsoTypeResolver.resolve(ssoOption, true);
            Log.d(TAG, "updated {}", ssoOption);
            // The fetch can finish after the fragment has been detached. Touching the views then
            // would fail, so the option is stored but the views are left alone.
            if (isAdded()) {
                updateFingerprintViews();
                updateLoginLayout(ssoType);
                updateSignUpViews(false);
                // Set last and only on the attached path. If the result lands while detached, a
                // later reconnect still fetches again.
                ssoOptionsLoaded = true;
            } else {
                Log.w(TAG, "fragment not attachment to activity");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.w(TAG, "updateSSOOptions, errorCode={}, message={}", errorCode, errorMessage);
        }
    };

    /**
     * SSO is never used in a dev build, whatever the enable_sso flag says.
     */
    private static boolean isSsoEnabled() {
        return !AppConfig.isDevBuild() && ConfigManager.getInstance().isEnabled(R.bool.enable_sso);
    }

    /**
     * Registered by onStart only while offline. On the first connected event it fetches what
     * onStart skipped and then removes itself, so it acts only once per registration.
     */
    private final SessionManager.ConnectionListener networkListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            Log.d(TAG, "onNetworkStateChanged connected={}", connected);
            if (connected) {
                if (isSsoEnabled() && !ssoOptionsLoaded) {
                    viewModel.fetchSsoOption3(ssoOptionsCallback);
                }
                presenter.fetchMockOrgId2();
                connectivityMonitor.removeConnectionListener(this);
            }
        }
    };

    /**
     * Makes sure both the SSO option and the session's org id are present before an SSO URL is
     * built, then calls back with null. When SSO is disabled, or both are already present, it
     * completes at once. Otherwise it loads whatever is missing behind a progress HUD. Every async
     * branch hides the HUD in both success and error, and passes errors on so the click handlers
     * can show the connection dialog.
     */
    private void checkSsoOptions(Callback<Void> callback) {
        final boolean enableSSO = isSsoEnabled();
        final boolean hasValidOrgId = SessionManager.getInstance().getSessionInfo().hasOrgId();
        final boolean hasRetrievedSsoOption = viewModel.isFetched();
        Log.d(TAG, "checkSsoOptions() enableSSO={}, hasValidOrgId={}, hasRetrievedSsoOption={}", enableSSO, hasValidOrgId, hasRetrievedSsoOption);
        if (!enableSSO) {
            callback.onCompleted(null);
        } else if (hasRetrievedSsoOption && hasValidOrgId) {
            callback.onCompleted(null);
        } else if (hasRetrievedSsoOption) {
            // hasRetrievedSsoOption=true, hasValidOrgId=false
            showProgress();
            // The option is already known, so only the group is loaded here; buildSsoUri reads its
            // id as the org id fallback.
            loadGroup(new Callback<Group2>() {
                @Override
                public void onCompleted(Group2 group) {
                    hideProgress();
                    // ssoOption is fetched
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }
            });
        } else {
            // The org id is already present, so one fetch is enough.
            if (hasValidOrgId) {
                showProgress();
                viewModel.fetchSsoOption3(new Callback<SsoOption>() {
                    @Override
                    public void onCompleted(SsoOption option) {
                        // Runs the shared handler first, so ssoType and ssoOption are updated
                        // before the click's callback reads ssoOption.
                        ssoOptionsCallback.onCompleted(option);
                        hideProgress();
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        ssoOptionsCallback.onError(errorCode, errorMessage);
                        hideProgress();
                        callback.onError(errorCode, errorMessage);
                    }
                });
            } else {
                // Neither value is present: fetch the option first, then load the group, and
                // finish only after both steps.
                showProgress();
                viewModel.fetchSsoOption3(new Callback<SsoOption>() {
                    @Override
                    public void onCompleted(SsoOption option) {
                        ssoOptionsCallback.onCompleted(option);
                        // The group load is nested inside the fetch's success, so a failed fetch
                        // skips it and reports that error.
                        loadGroup(new Callback<Group2>() {
                            @Override
                            public void onCompleted(Group2 group) {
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

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        ssoOptionsCallback.onError(errorCode, errorMessage);
                        hideProgress();
                        callback.onError(errorCode, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Replaces the default look with a bundled background image when the resource is usable.
     * Otherwise it returns early and the screen keeps its logo and title.
     */
    private void applyCustomBackground(@NonNull View root) {
        if (UiUtils.isInvalidImageResource(getContext(), R.drawable.pre_login_bg_image)) {
            Log.w(TAG, "invalid background image");
            return;
        }
        boolean isTab = UiUtils.isTablet(getContext());
        // Tablets that show this image are forced to portrait, and only when they are not already
        // portrait, to avoid a needless orientation request.
        if (isTab && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.i(TAG, "use customer image for background");
        ImageView background = root.findViewById(R.id.pro_login_bg);
        ImageView.ScaleType scaleType = getBackgroundScaleType();
        background.setScaleType(scaleType);
        background.setImageResource(R.drawable.pre_login_bg_image);
        background.setVisibility(View.VISIBLE);

        // Alpha 0 hides the logo but keeps its space and its long-press listener.
        root.findViewById(R.id.img_logo).setAlpha(0);

        // Hide title and subtitle
        if (titleView != null) {
            // INVISIBLE rather than GONE keeps the constraint layout positions of the views laid
            // out against these texts. titleView and subtitleView must be bound before this method
            // runs, as onViewCreated does.
            titleView.setVisibility(View.INVISIBLE);
        }
        if (subtitleView != null) {
            subtitleView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the configured string to an ImageView.ScaleType by upper-casing it. For example
     * "fit_center" gives FIT_CENTER. An empty string or a name with no matching constant keeps
     * CENTER_CROP; the IllegalArgumentException is only printed.
     */
    private ImageView.ScaleType getBackgroundScaleType() {
        String scaleType = getResources().getString(R.string.pre_login_background_scale_type);
        ImageView.ScaleType ret = ImageView.ScaleType.CENTER_CROP;
        if (!TextUtils.isEmpty(scaleType)) {
            try {
                ret = ImageView.ScaleType.valueOf(scaleType.toUpperCase());
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        Log.d(TAG, "getBackgroundScaleType(), return {}", ret.name());
        return ret;
    }

    /**
     * Styles a filled button from the pre_login_button_style string. "white" gives a white fill
     * with the theme's primary text color, and "black" gives a black fill with white text. Any
     * other value, or a null button, leaves the layout's default look.
     */
    private void applyButtonStyle(Button button) {
        String buttonStyle = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(buttonStyle) && button != null) {
            if (TextUtils.equals("white", buttonStyle)) {
                // white style
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(0xFFFFFFFF));
                button.setTextColor(MaterialColors.getColor(button, androidx.appcompat.R.attr.colorPrimary));
            } else if (TextUtils.equals("black", buttonStyle)) {
                // black style
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(0xFF000000));
                button.setTextColor(0xFFFFFFFF);
            }
        }
    }

    /**
     * Outlined variant for sign-up, employee SSO and contact us. The fill is made fully
     * transparent, and text and stroke share one color: the theme primary for "default", white for
     * "white", black for "black". Other values leave the button as inflated.
     */
    private void applyMaterialButtonStyle(MaterialButton button) {
        String buttonStyle = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(buttonStyle) && button != null) {
            if (TextUtils.equals("default", buttonStyle)) {
                // default style
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(0x00000000));
                button.setTextColor(MaterialColors.getColor(button, androidx.appcompat.R.attr.colorPrimary));
                button.setStrokeColor(ColorStateList.valueOf(MaterialColors.getColor(button, androidx.appcompat.R.attr.colorPrimary)));
            } else if (TextUtils.equals("white", buttonStyle)) {
                // white style
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(0x00000000));
                button.setTextColor(0xFFFFFFFF);
                button.setStrokeColor(ColorStateList.valueOf(0xFFFFFFFF));
            } else if (TextUtils.equals("black", buttonStyle)) {
                // black style
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(0x00000000));
                button.setTextColor(0xFF000000);
                button.setStrokeColor(ColorStateList.valueOf(0xFF000000));
            }
        }
    }

    /**
     * Tints only the fingerprint icon, so its color matches the filled buttons' style; "default"
     * and unknown styles keep the drawable's own tint.
     */
    private void applyFingerprintButtonStyle() {
        String buttonStyle = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(buttonStyle) && fingerprintButton != null) {
            if (TextUtils.equals("white", buttonStyle)) {
                // white style
                ViewTintUtils.setTintList(fingerprintButton, ColorStateList.valueOf(0xFFFFFFFF));
            } else if (TextUtils.equals("black", buttonStyle)) {
                // black style
                ViewTintUtils.setTintList(fingerprintButton, ColorStateList.valueOf(0xFF000000));
            }
        }
    }

    /**
     * Colors both the scan icon and its label together. Only scanIcon is checked for null, so both
     * must be bound first.
     */
    private void applyScanStyle() {
        String buttonStyle = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(buttonStyle) && scanIcon != null) {
            if (TextUtils.equals("white", buttonStyle)) {
                // white style
                ViewTintUtils.setTintList(scanIcon, ColorStateList.valueOf(0xFFFFFFFF));
                scanText.setTextColor(0xFFFFFFFF);
            } else if (TextUtils.equals("black", buttonStyle)) {
                // black style
                ViewTintUtils.setTintList(scanIcon, ColorStateList.valueOf(0xFF000000));
                scanText.setTextColor(0xFF000000);
            }
        }
    }

    /**
     * Decides whether the automatic prompt should appear. The caller must have passed
     * key_handle_fingerprint=true. Then either biometric login is available for the current SSO
     * type, or site names are disabled and the screen was not opened from splash. Finally the
     * biometric helper must report the saved base domain as enabled. For example, arguments
     * {key_handle_fingerprint:true, from_tag:"splash"} with ssoType 0 return false.
     */
    private boolean shouldHandleFingerprint() {
        boolean handleFingerprint = getArguments() != null && getArguments().getBoolean("key_handle_fingerprint", false);
        String tag = getArguments() != null ? getArguments().getString("from_tag", "") : "";
        boolean fromSplashUi = TextUtils.equals(tag, "splash");
        if ((isFingerprintAvailable() || (!ConfigManager.getInstance().isEnabled(R.bool.enable_site_name) && !fromSplashUi)) && handleFingerprint) {
            if (fingerprintManager != null) {
                String baseDomain = SharedPrefsUtils.get(getContext(), "key_pref_app_base_domain", "");
                return fingerprintManager.isDomainEnabled(baseDomain);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Picks the SSO URL and passes it to the host activity. A non-empty idpId always builds a
     * fresh URL. The stored ssoUri is used only when idpId is empty and ssoUri is not, as in
     * showNextStep with a saved URL.
     */
    private void openSsoUri(String idpId, String ssoUri) {
        // An SSO login is not biometric, so the flag is cleared before the browser takes over.
        loginByBiometric = false;
        Uri uri;
        if (!TextUtils.isEmpty(idpId) || TextUtils.isEmpty(ssoUri)) {
            uri = buildSsoUri(idpId);
        } else {
            uri = Uri.parse(ssoUri);
        }
        Log.d(TAG, "sso uri = " + uri.toString());
        Activity activity = getActivity();
        if (activity instanceof UriCallback) {
            ((OnBoardingActivity) activity).openSsoLoginUrl(uri);
        }
    }

    /**
     * Biometric login is offered only for SSO types 3 and 4, and only when the helper reports it
     * as enabled.
     */
    private boolean isFingerprintAvailable() {
        return (ssoType == 3 || ssoType == 4) && fingerprintManager != null && fingerprintManager.isBiometricLoginEnabled();
    }

    /**
     * Checks that this fragment is the one now in the activity's fragment_container. The automatic
     * prompt then does not appear over a fragment stacked above it. This assumes the host is an
     * AppCompatActivity, since the cast is unchecked.
     */
    private boolean isTopFragment() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity == null) {
            Log.e(TAG, "appCompatActivity is null");
            return false;
        }
        FragmentManager manager = appCompatActivity.getSupportFragmentManager();
        if (manager != null) {
            Fragment fragment = manager.findFragmentById(R.id.fragment_container);
            return fragment instanceof UnlockingFragment;
        } else {
            Log.w(TAG, "getActivity().getSupportFragmentManager() is null");
            return false;
        }
    }

    /**
     * Opens SSO using the login URL saved in preferences. With no saved URL, openSsoUri builds one
     * with no identity provider id.
     */
    @Override
    public void showNextStep() {
        String ssoUri = SharedPrefsUtils.get(getContext(), "key_sso_login_url", "");
        openSsoUri(null, ssoUri);
    }

    /**
     * Keeps the app-link bundle in pendingArgs, so showSignUpForm or onDismiss3 can pass a meeting
     * link on after login. The biometric helper is reset and its views refreshed before the token
     * login starts.
     */
    @Override
    public void onAchieveAccessToken(String orgId, String domain, String authToken, Bundle appLinkBundle) {
        Log.d(TAG, "onAchieveAccessToken(), user={}, domain={}, appLinkBundle={}", orgId, domain, appLinkBundle);
        pendingArgs = appLinkBundle;
        if (fingerprintManager != null) {
            fingerprintManager.reset();
        }
        updateFingerprintViews();
        loginWithDomain(orgId, domain, authToken);
    }

    /**
     * Starts sign-up against the SDK's current base domain; nothing happens when the fragment is
     * detached.
     */
    private void onSignUpClick(View view) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(OnBoardingActivity.createSignupIntent(activity, MepClientInternal.getBaseDomain2(), null, false));
        }
    }

    /**
     * Creates a Handler on the calling thread's looper, which is the main thread from onStart.
     * Together with postBiometricPrompt the prompt is posted twice, so it runs on a later
     * main-thread turn rather than inside onStart.
     */
    private void scheduleBiometricPrompt() {
        final Handler handler = new Handler();
        handler.post(() -> postBiometricPrompt(handler));
    }

    private void checkButtonStyle() {
        String buttonStyle = getString(R.string.pre_login_button_style);
        if (!buttonStyle.equals("white")) {
            buttonStyle.equals("black");
        }
    }

    /**
     * Reads user_id, email and phone_number from the JSON and picks a path. Phone only logs in
     * with the last flag false, and email only with it true. When both are present it goes to
     * showSignUpForm with the same values in order. With neither, or with empty or malformed JSON,
     * nothing happens; a parse error is only printed. Example: {"email":"","phone_number":"123"}
     * takes the phone path.
     */
    @Override
    public void showVerification(String baseDomain, String userId, String password, String accessToken, String dataJson) {
        if (!TextUtils.isEmpty(dataJson)) {
            try {
                JSONObject jsonObject = new JSONObject(dataJson);
                String userId2 = jsonObject.optString("user_id");
                String email = jsonObject.optString("email");
                String phoneNumber = jsonObject.optString("phone_number");
                if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber)) {
                    presenter.loginWithAccount(baseDomain, userId, password, accessToken, userId2, email, phoneNumber, false);
                } else if (TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(email)) {
                    presenter.loginWithAccount(baseDomain, userId, password, accessToken, userId2, email, phoneNumber, true);
                } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber)) {
                    showSignUpForm(baseDomain, userId, password, accessToken, userId2, email, phoneNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * extraJson is not used; the dialog depends only on errorCode.
     */
    @Override
    public void showError(int errorCode, String extraJson) {
        showMessage(errorCode);
    }

    /**
     * App-link extras carried from onAchieveAccessToken to the screen that follows login. It is
     * cleared only in onDismiss3.
     */
    private Bundle pendingArgs;

    /**
     * Starts two-factor verification with its arguments forwarded in order. The host's
     * next_task_intent extra is passed along as well. It also passes a meeting bundle: a copy of
     * pendingArgs with details hidden, or else the URI of a showing meet-link dialog with details
     * and the detected-link dialog turned on. When neither exists the bundle is null.
     */
    @Override
    public void showSignUpForm(String domain, String userId, String sessionCode, String verifyCode, String orgId, String email, String phoneNumber) {
        // get next task intent from the host activity
        Activity activity = getActivity();
        Intent intent = null;
        if (activity != null) {
            intent = getActivity().getIntent().getParcelableExtra("next_task_intent");
        }
        Bundle bundle = null;
        if (pendingArgs != null) {
            bundle = new Bundle();
            bundle.putAll(pendingArgs);
            bundle.putBoolean("show_meeting_details", false);
        } else if (MeetLinkHandler.getInstance().isDialogShowing()) {
            Uri uri = MeetLinkHandler.getInstance().getUri();
            bundle = new Bundle();
            bundle.putParcelable("arg_uri", uri);
            bundle.putBoolean("show_meeting_details", true);
            bundle.putBoolean("show_meeting_link_detected_dialog", true);
        }
        Intent twoFaIntent = TwoFAActivity.Companion.createIntent(getContext(), domain, userId, sessionCode, verifyCode, orgId, email, phoneNumber, null, bundle, intent);
        twoFaIntent.putExtra("login_by_biometric", loginByBiometric);
        // The biometric flag is copied into the intent before it is reset, so the next screen
        // still knows how this login started.
        startActivity(twoFaIntent);
        loginByBiometric = false;
    }

    /**
     * Records that login went through SSO and saves a non-empty org id as the base domain. A
     * non-biometric login with a user id, on a screen that allows biometrics, then offers
     * enrollment as type 200, which onSuccess later sends through loginWithDomain. Every other
     * case finishes at once through onDismiss3.
     */
    @Override
    public void showLoginInfo(String orgId, String userId, String password) {
        SharedPrefsUtils.put(getContext(), TAG_SSO_LOGIN, true);
        if (!TextUtils.isEmpty(orgId)) {
            SharedPrefsUtils.put(getContext(), "key_pref_app_base_domain", orgId);
        }
        if (!loginByBiometric && !TextUtils.isEmpty(userId) && isFingerprintAvailable()) {
            fingerprintManager.startEnrollment(getString(R.string.moxo_base_domain), userId, password, 200, UnlockingFragment.this);
        } else {
            loginByBiometric = false;
            onDismiss3();
        }
    }

    /**
     * Whether show is true or false, it clears the biometric flag and finishes through onDismiss3.
     * Only show=false also records the SSO login preference.
     */
    @Override
    public void setLoading(boolean show) {
        if (!show) {
            SharedPrefsUtils.put(getContext(), TAG_SSO_LOGIN, true);
        }
        loginByBiometric = false;
        onDismiss3();
    }

    /**
     * After a failed biometric login the helper is reset so the next attempt starts clean. Other
     * failures show nothing here.
     */
    @Override
    public void showLoginError(int errorCode, boolean isPhoneLogin) {
        if (loginByBiometric && fingerprintManager != null) {
            fingerprintManager.reset();
        }
    }

    @Override
    public void showMockOrgId(String orgId) {
        ssoOrgId = orgId;
        SsoTypeResolver.refresh(getContext());
        updateSignUpViews(true);
    }

    /**
     * The configured value decides the target: "true" opens the built-in contact form for a result
     * handled in onActivityResult. Any other non-empty value is opened as a URL in the SDK
     * browser, and an empty one does nothing.
     */
    private void openContactUs() {
        String url = ContactUsConfig.getContactUsUrl(getActivity());
        if (!TextUtils.isEmpty(url)) {
            if ("true".equals(url)) {
                startActivityForResult(ContactUsActivity.createIntent(getActivity(), null), REQUEST_CODE_CONTACT_US);
            } else {
                QuickLinkData data = new QuickLinkData();
                data.setIdentity("default");
                data.setShowScreenshot(1);
                data.setUrl(url);
                startActivity(BrowserActivity.createIntent(getActivity(), data));
            }
        }
    }

    /**
     * Runs the deferred automatic prompt. The argument flag is cleared once the prompt starts, so
     * a later onStart on the same arguments does not prompt again.
     */
    private void popupBiometricPrompt() {
        Log.d(TAG, "popupBiometricPrompt: ");
        if (isTopFragment() && shouldHandleFingerprint()) {
            // 是否在最顶层的fragment中执行
            if (fingerprintManager != null) {
                fingerprintManager.performFingerprint2(getActivity(), getString(R.string.moxo_base_domain), UnlockingFragment.this);
                if (getArguments() != null) {
                    getArguments().putBoolean("key_handle_fingerprint", false);
                }
            }
        }
    }

    /**
     * Finishes the unlock flow. It runs any notification intent, shows the SDK window, and hands a
     * pending meeting link to the first MainActivity or DashboardActivity the task queue sees. If
     * there is no pending link, a showing meet-link dialog is joined directly. The host activity
     * is finished last, so getActivity() must still return it.
     */
    @Override
    public void onDismiss3() {
        LoginFragment.runNotificationIntent(getActivity().getIntent());
        MepClient.showWindow(getContext());
        if (pendingArgs != null) {
            // A copy is made and pendingArgs cleared before the task is queued, so the task owns
            // its bundle and a second call does not queue the same link again.
            Bundle b = new Bundle();
            b.putAll(pendingArgs);
            b.putBoolean("show_meeting_details", false);
            pendingArgs = null;

            // handle meeting join
            TaskQueue.getInstance().enqueue(new ActivityTask() {
                @Override
                public boolean shouldRun(Activity activity) {
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    // Each handler method starts one screen: pre-join when the binder is ready,
                    // the join handler for a bare meeting URI, and the waiting room for resolved
                    // join data.
                    MeetingLinkUtils.handleMeetingLink(activity, b, new MeetingLinkUtils.MeetingLinkHandler() {
                        @Override
                        public void onBinderReady(Context context, String meetingId, Uri meetingLinkUri, UserBinder binder) {
                            PreJoinMeetingActivity.startWithBinder(context, meetingId, meetingLinkUri, binder);
                        }

                        @Override
                        public void onMeetingUri(Context context, Uri meetingUri, boolean resolveRunningMeeting, boolean joinMeetingAfterResolving) {
                            HandleJoinMeetActivity.startWithOptions(context, meetingUri, resolveRunningMeeting, joinMeetingAfterResolving);
                        }

                        @Override
                        public void onJoinData(Context context, JoinMeetingData data, UserBinder binder) {
                            WaitingRoomActivity.start(context, data, binder);
                        }
                    });
                }
            });
        } else if (MeetLinkHandler.getInstance().isDialogShowing()) {
            Uri uri = MeetLinkHandler.getInstance().getUri();
            HandleJoinMeetActivity.startWithOptions(getActivity(), uri, true, true);
        }
        getActivity().finish();
    }

    /**
     * Shown by the SSO click handlers whenever checkSsoOptions reports an error.
     */
    private void showConnectionError() {
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
                .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Starts from generic "something went wrong" texts and overrides them by code. 413 and 429 get
     * their own texts and a Dismiss button. 3000 switches to the no-connection texts only when the
     * device is offline, and otherwise keeps the generic ones.
     */
    @Override
    public void showMessage(int errorCode) {
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getActivity());
        int titleResId = R.string.Something_went_wrong;
        int msgResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        int btnResId = R.string.OK;
        switch (errorCode) {
            case 413:
                titleResId = R.string.Too_Many_Requests;
                msgResId = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                btnResId = R.string.Dismiss;
                break;
            case 429:
                titleResId = R.string.Too_many_attempts;
                msgResId = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
                btnResId = R.string.Dismiss;
                break;
            case 3000:
                if (!UiUtils.isNetworkConnected(getActivity())) {
                    titleResId = R.string.No_Internet_Connection;
                    msgResId = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
            default:
                break;
        }
        builder.setTitle(titleResId).setMessage(msgResId).setPositiveButton(btnResId, null);
        builder.show();
    }

    /**
     * When a module installer exists but the scanner module is absent, it asks for an install and
     * returns. onInstallStateUpdated calls this method again once installed. Otherwise camera
     * permission is requested and scanning starts from the permission callback.
     */
    private void startQrScanner() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        QRScannerModule scannerModule = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
        if (ModuleManager.getInstaller() != null && scannerModule == null) {
            ModuleManager.getInstaller().install("QRScanner", this::onInstallStateUpdated);
            return;
        }
        String[] permissions = {"android.permission.CAMERA"};
        permissionHelper.requestPermissions2(activity, permissions, 1001, (i) -> scanQrCode(scannerModule, i));
    }

    /**
     * Only INSTALLED retries the scan; any other reported state shows the feature-unavailable
     * message.
     */
    private void onInstallStateUpdated(InstallState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == InstallState.INSTALLED) {
            startQrScanner();
        } else {
            AppUiUtils.showFeatureUnavailable(getActivity());
        }
    }

    /**
     * Any result other than RESULT_OK is logged and dropped. A contact-us success shows a "message
     * sent" snackbar. A scan success parses the result extra as a URI and hands it to the group
     * join link handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_CODE_CONTACT_US) {
            SnackbarUtil.showResourceSnackbar(super.getView(), R.string.Message_sent, -1);
        } else if (requestCode == REQUEST_CODE_SCAN_QRCODE) {
            String result = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", result);
            GroupJoinLinkHandler.dispatchUri(activity, Uri.parse(result));
        }
    }

    /**
     * Always uses the fragment's scan request code, so the result is delivered to onActivityResult
     * above.
     */
    private void scanQrCode(QRScannerModule scanner, int requestCode) {
        scanner.scan(this, REQUEST_CODE_SCAN_QRCODE);
    }

    /**
     * Routes each button by view id. The shared and client SSO buttons both open SSO with the
     * client identity provider id after checkSsoOptions succeeds. Employee SSO uses the internal
     * provider id, except with ssoType 2, where it opens the plain onboarding login. Fingerprint
     * starts a manual prompt without the top-fragment and argument checks.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (R.id.btn_login == id) {
            openOnBoarding();
        } else if (R.id.btn_shared_sso_login == id) {
            checkSsoOptions(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    openSsoUri(UnlockingFragment.ssoOption.clientIdpId, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    showConnectionError();
                }
            });
        } else if (R.id.btn_client_sso_login == id) {
            checkSsoOptions(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    openSsoUri(UnlockingFragment.ssoOption.clientIdpId, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    showConnectionError();
                }
            });
        } else if (R.id.btn_employee_sso_login == id) {
            if (ssoType != 2) {
                checkSsoOptions(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        openSsoUri(UnlockingFragment.ssoOption.internalIdpId, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        showConnectionError();
                    }
                });
            } else {
                openOnBoarding();
            }
        } else if (R.id.btn_login_fingerprint == id) {
            if (fingerprintManager != null) {
                fingerprintManager.performFingerprint2(getActivity(), getString(R.string.moxo_base_domain), UnlockingFragment.this);
            }
        } else if (id == R.id.btn_contact_us) {
            openContactUs();
        }
    }

    private void onScanClick(View view) {
        startQrScanner();
    }

    /**
     * Restores the last saved identity provider JSON and its validity flag from preferences, so
     * the first layout can reflect SSO before any network answer.
     */
    private void readLocalSsoOptions() {
        Context context = AppContext.getApplicationContext();
        boolean idpsValid = SharedPrefsUtils.get(context, "idps_valid", false);
        String ssoJson = SharedPrefsUtils.get(context, "moxo_idps", "");
        ssoOption = SsoHelper.fromJsonString(ssoJson);
        ssoType = SsoTypeResolver.resolve(ssoOption, idpsValid);
        Log.d(TAG, "readLocalSsoOptions(), option={}, type={}, idpsValid={}", ssoOption, ssoType, idpsValid);
    }

    /**
     * Depends on fingerprintLayout being bound, so it may only run after onViewCreated. It runs
     * again whenever ssoType or the helper's state can have changed.
     */
    private void updateFingerprintViews() {
        fingerprintLayout.setVisibility(isFingerprintAvailable() ? View.VISIBLE : View.GONE);
        applyFingerprintButtonStyle();
    }

    /**
     * Sign-up and scan appear only when the resolver enables them and no client identity provider
     * is set. Contact us additionally needs a configured URL. For example, a non-empty clientIdpId
     * hides sign-up and scan, so contact us shows if its URL is set.
     */
    private void updateSignUpViews(boolean checkStyle) {
        Log.d(TAG, "updateSignUpViews: ssoOption -> {}", ssoOption);
        boolean showSignUp = SsoTypeResolver.isSignUpEnabled(getContext()) && TextUtils.isEmpty(ssoOption.clientIdpId);
        if (showSignUp) {
            signUpButton.setVisibility(View.VISIBLE);
            signUpButton.setOnClickListener(this::onSignUpClick);
        } else {
            signUpButton.setVisibility(View.GONE);
        }
        applyButtonStyle(loginButton);
        if (SsoTypeResolver.isScanEnabled(getContext()) && TextUtils.isEmpty(ssoOption.clientIdpId)) {
            scanGroup.setVisibility(View.VISIBLE);
            scanGroup.setOnClickListener(this::onScanClick);
        } else {
            scanGroup.setVisibility(View.GONE);
        }
        // contact us is only offered when sign up is hidden
        boolean showContactUs = !showSignUp && !TextUtils.isEmpty(ContactUsConfig.getContactUsUrl(getActivity()));
        contactUsLayout.setVisibility(showContactUs ? View.VISIBLE : View.GONE);
        if (checkStyle) {
            checkButtonStyle();
        }
    }

    /**
     * Makes exactly one of the three groups visible. Types 2 and 4 both use the two-SSO group, 3
     * uses the one-SSO group, and any other value, including the initial 0, uses the email group.
     */
    private void updateLoginLayout(int type) {
        switch (type) {
            case 2:
                twoSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                break;
            case 3:
                oneSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                twoSsoLoginGroup.setVisibility(View.GONE);
                break;
            case 4:
                twoSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                break;
            default:
                emailLoginGroup.setVisibility(View.VISIBLE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                twoSsoLoginGroup.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Token login through the presenter. An empty domain falls back to the saved base domain, and
     * then to the default base-domain resource. Nothing happens when there is no presenter.
     */
    private void loginWithDomain(String orgId, String domain, String authToken) {
        if (presenter != null) {
            if (TextUtils.isEmpty(domain)) {
                domain = SharedPrefsUtils.get(getContext(), "key_pref_app_base_domain", getString(R.string.moxo_base_domain));
            }
            presenter.loginWithAccessToken(domain, orgId, authToken, true);
        }
    }

    private void openOnBoarding() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(OnBoardingActivity.createSimpleLoginIntent(activity, null, null, null, true));
        }
    }

    /**
     * Sets up the collaborators used by later callbacks. The view model is scoped to the host
     * activity, so its fetched state is shared with other fragments of that activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new UnlockPresenter();
        presenter.setData(getString(R.string.moxo_base_domain));
        connectivityMonitor = SessionManager.getInstance();
        fingerprintManager = new BiometricPromptHelper(getActivity());
        permissionHelper = PermissionRequester.forFragment(this);
        viewModel = ViewModelProviders.of(getActivity()).get(SsoViewModel2.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_unlocking, container, false);
        // Attached here and detached in onDestroyView, so presenter callbacks that touch views
        // only arrive while the view exists.
        presenter.attachView(this);
        return root;
    }

    /**
     * Also removes the connection listener in case the network never came back after onStart
     * registered it, and dismisses any HUD still shown for this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        connectivityMonitor.removeConnectionListener(networkListener);
        ProgressHudManager.dismissForContext(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Forwarding the result lets the permission helper invoke the callback given to
     * requestPermissions2, which starts the scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Online, it fetches SSO options (if enabled) and the mock org id at once; offline, it defers
     * both to networkListener. The fingerprint views are then refreshed and the automatic prompt
     * scheduled on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (connectivityMonitor.isConnected()) {
            if (isSsoEnabled()) {
                Log.d(TAG, "onStart, network connected, retrieve sso options...");
                viewModel.fetchSsoOption3(ssoOptionsCallback);
            }
            presenter.fetchMockOrgId2();
        } else {
            connectivityMonitor.addConnectionListener(networkListener);
        }
        updateFingerprintViews();
        scheduleBiometricPrompt();
    }

    /**
     * Cancels a prompt still on screen so it does not stay open while the fragment is stopped;
     * onStart schedules a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (fingerprintManager != null) {
            fingerprintManager.cancelAuthentication();
        }
    }

    /**
     * Binds every view field before the update methods run, since they use the fields without null
     * checks. The title and subtitle are found before applyCustomBackground, which hides them.
     * Cached SSO options are read last, when SSO is enabled, so the first layout uses them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.textView3);
        subtitleView = view.findViewById(R.id.textView4);
        if (UiUtils.isSiteNameEnabled(getContext())) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(R.string.Secure_Communication);
        }
        applyCustomBackground(view);

        signUpButton = view.findViewById(R.id.unlocking_signup);
        applyMaterialButtonStyle(signUpButton);

        loginButton = view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        emailLoginGroup = view.findViewById(R.id.email_login_group);
        oneSsoLoginGroup = view.findViewById(R.id.one_sso_login_group);
        twoSsoLoginGroup = view.findViewById(R.id.two_sso_login_group);

        // Long-pressing the logo sends a log report; returning false leaves the event unconsumed.
        view.findViewById(R.id.img_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogReportHelper.sendLogReport(getActivity());
                return false;
            }
        });
        sharedSsoButton = view.findViewById(R.id.btn_shared_sso_login);
        sharedSsoButton.setOnClickListener(this);
        applyButtonStyle(sharedSsoButton);

        clientSsoButton = view.findViewById(R.id.btn_client_sso_login);
        clientSsoButton.setOnClickListener(this);
        applyButtonStyle(clientSsoButton);

        employeeSsoButton = view.findViewById(R.id.btn_employee_sso_login);
        employeeSsoButton.setOnClickListener(this);
        applyMaterialButtonStyle(employeeSsoButton);

        scanGroup = view.findViewById(R.id.unlocking_scan_group);
        fingerprintLayout = view.findViewById(R.id.layout_fingerprint_unlocking);

        fingerprintButton = view.findViewById(R.id.btn_login_fingerprint);
        fingerprintButton.setOnClickListener(this);

        contactUsButton = view.findViewById(R.id.btn_contact_us);
        contactUsButton.setOnClickListener(this);
        applyMaterialButtonStyle(contactUsButton);

        contactUsLayout = view.findViewById(R.id.layout_contact_us);

        scanText = view.findViewById(R.id.unlocking_scan_text);
        scanIcon = view.findViewById(R.id.unlocking_scan_icon);
        applyScanStyle();

        if (isSsoEnabled()) {
            readLocalSsoOptions();
        }
        updateFingerprintViews();
        updateLoginLayout(ssoType);
        updateSignUpViews(false);
    }

    @Override
    public void preloadLogo(String logoUrl) {
    }

    @Override
    public void onSuccess(String orgId, String password, int loginType) {
        // Set before the login call so that the presenter callbacks can tell this login came from
        // a biometric prompt. They use it in showSignUpForm, showLoginInfo and showLoginError.
        loginByBiometric = true;
        if (presenter != null) {
            // Routes by the stored login type. 100 is a password login with client id and device
            // id. 200, the type saved by showLoginInfo, is a token login. 300 is a phone login.
            // Any other type uses token login for the two fixed SSO user ids and password login
            // for the rest.
            switch (loginType) {
                case 100: {
                    String domain = SharedPrefsUtils.get(getContext(), "key_pref_app_base_domain", "");
                    presenter.login(domain, orgId, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()), true);
                    break;
                }

                case 200:
                    loginWithDomain(orgId, null, password);
                    break;

                case 300: {
                    // phone number
                    String domain = SharedPrefsUtils.get(getContext(), "key_pref_app_base_domain", "");
                    presenter.loginWithPhoneNumber(domain, orgId, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()));
                    break;
                }

                default:
                    if ("pure_sso_login_user_id".equals(orgId) || "hybrid_sso_login_user_id".equals(orgId)) {
                        loginWithDomain(orgId, null, password);
                    } else {
                        String domain = SharedPrefsUtils.get(getContext(), "key_pref_app_base_domain", "");
                        presenter.login(domain, orgId, password, getString(R.string.moxo_client_id), DimenUtil.getDeviceId(getContext()), true);
                    }
                    break;
            }
        }
    }

    /**
     * Paired with hideProgress on every checkSsoOptions path, so each async branch must call
     * hideProgress in both outcomes.
     */
    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(getActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void checkDomainSuccess() {

    }

    /**
     * Builds the SSO start URL from the SDK base domain: it appends the sp/startSSO path and the
     * type, target, idpid and orgid query parameters, each encoded by the builder. The org id
     * comes from showMockOrgId first, else from the loaded session group.
     */
    private Uri buildSsoUri(String idpId) {
        Uri.Builder builder = Uri.parse(AppContext.getInstance().getBaseDomain()).buildUpon();
        String orgId = ssoOrgId;
        if (TextUtils.isEmpty(orgId)) {
            // Needs the session group to be loaded; checkSsoOptions loads it first whenever the
            // session has no org id.
            orgId = SessionManager.getInstance().getSessionInfo().getGroup().getId2();
        }
        builder.appendPath("sp")
                .appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", "moxo://?action=login")
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    /**
     * Second post of the two made from scheduleBiometricPrompt.
     */
    private void postBiometricPrompt(Handler handler) {
        handler.post(() -> popupBiometricPrompt());
    }

    /**
     * Loads the group into the session info so its id is available to buildSsoUri.
     */
    private void loadGroup(Callback<Group2> callback) {
        SessionManager.getInstance().getSessionInfo().loadGroup(callback);
    }

    @Override
    public void showPortal(Group2 group) {

    }

    @Override
    public void showError(String message) {
    }
}
