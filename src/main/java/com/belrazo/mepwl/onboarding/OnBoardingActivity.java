/*
 * Hosts the sign-in flow in one fragment container, stacking unlock, login, sign-up, SSO web and
 * business-card screens. Static factory methods build intents that carry a "page" extra plus its
 * arguments. handleIntent runs from both onCreate and onNewIntent: it can clear the back stack
 * first, then adds the fragment the page names. An intent with no known page is read as an SSO
 * callback URI, and its token goes to the login or unlocking fragment through LoginView. A static
 * flag set in onCreate and cleared when the activity finishes tells other code whether this screen
 * is up.
 */
package com.belrazo.mepwl.onboarding;

import app.unlock.UnlockingFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.login.SignUpFragment;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.login.LoginView;
import com.belrazo.mepwl.login.SsoLoginFragment;
import com.belrazo.mepwl.login.UriCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;

import livechat.MEPClientDelegate;

import app.binder.model.GroupMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.deeplink.MeetLinkHandler;
import app.deeplink.AppUiUtils;

import app.util.SharedPrefsUtils;

import app.businesscard.BusinessCardFragment;

import app.config2.ConfigManager;

import core.AppContext;

import navigation.AppNavigator;

import setup.ActivityInitializer;

public class OnBoardingActivity extends BaseActivity implements UriCallback {
    private static final String PAGE = "page";
    private static final String PAGE_LOGIN = "login";
    private static final String PAGE_SIGN_UP = "signup";
    private static final String PAGE_BUSINESS_CARD = "business_card";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_OBJECT_ID = "object_id";
    private static final String ARG_ITEM_ID = "item_id";
    private static final String ARG_QR_TOKEN = "qr_token";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_PHONE = "phone";
    private static final String ARG_NEXT_TASK_INTENT = "next_task_intent";
    private static final String ARG_APP_LINK_BUNDLE = "app_link";
    private static final String ARG_MEETING_LINK_BUNDLE = "meeting_link_bundle";
    private static final String ARG_SAVED_INTENT = "save_intent";
    private static final String ARG_FRAGMENT_ARGS = "fragment_args";
    private static final String ARG_SSO_OPTION = "sso_option";
    private static final String ARG_ORG_ID = "org_id";
    private static final String ARG_POP_BACK_STACK = "pop_back_stack";
    private static final String ARG_IS_QR_CODE = "is_qr_code";
    private static final String ARG_CAN_BACK_TO_LAST_ACTIVITY = "can_back_to_last_activity";
    private static final String ARG_FOR_SHOW_INPUT_DOMAIN_PAGE = "show_input_domain_page";

    private static final String ARG_FROM_LOGOUT = "arg_from_logout";

    private static final String TAG = "OnBoardingActivity";

    /**
     * onBackPressed uses these classes to count the screens that make up the flow. The match is on
     * the exact class, so a subclass of any of them is not counted.
     */
    private static List<Class<? extends Fragment>> rootFragmentClasses = Arrays.asList(
            UnlockingFragment.class,
            SignUpFragment.class,
            LoginFragment.class,
            SsoLoginFragment.class,
            BusinessCardFragment.class);

    /**
     * This flag is static, so every instance of this activity shares it. onCreate sets it and
     * onDestroy clears it only when finishing, and isStayOnLoginPage reads it.
     */
    private static boolean stayOnLoginPage = false;
    /**
     * This field is filled only when the incoming intent was built by createSavedIntent, and
     * getSavedIntent returns it; otherwise it stays null.
     */
    private Intent savedIntent = null;

    private void handleIntent(@NonNull Intent intent) {
        if (intent.getBooleanExtra(ARG_SAVED_INTENT, false)) {
            savedIntent = intent;
        }
        // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once.
        // This means the page shown next sits straight above whatever was added without a
        // back-stack entry, such as UnlockingFragment.
        if (intent.getBooleanExtra(ARG_POP_BACK_STACK, false)) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        String page = intent.getStringExtra(PAGE);
        if (PAGE_LOGIN.equals(page)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag check keeps a repeated login intent (for example through onNewIntent) from
            // stacking a second LoginFragment. Any new domain or email in that intent is then
            // ignored.
            if (fragmentManager.findFragmentByTag(LoginFragment.TAG) == null) {
                showLoginFragment(intent.getStringExtra(ARG_DOMAIN),
                        intent.getStringExtra(ARG_EMAIL),
                        intent.getStringExtra(ARG_PHONE),
                        intent.getBundleExtra(ARG_APP_LINK_BUNDLE),
                        intent.getParcelableExtra(ARG_NEXT_TASK_INTENT),
                        intent.getBundleExtra(ARG_MEETING_LINK_BUNDLE),
                        intent.getBooleanExtra(ARG_CAN_BACK_TO_LAST_ACTIVITY, false),
                        intent.getParcelableExtra(ARG_SSO_OPTION),
                        intent.getStringExtra(ARG_ORG_ID),
                        intent.getBooleanExtra(ARG_FOR_SHOW_INPUT_DOMAIN_PAGE, false));

            }
        } else if (PAGE_SIGN_UP.equals(page)) {
            // Sign-up takes a ready-made argument bundle from the factory methods. A missing one
            // becomes an empty bundle, because showSignupFragment requires a non-null one.
            Bundle argument = intent.getBundleExtra(ARG_FRAGMENT_ARGS);
            if (argument == null) {
                argument = new Bundle();
            }
            showSignupFragment(argument);
        } else if (PAGE_BUSINESS_CARD.equals(page)) {
            String domain = intent.getStringExtra(ARG_DOMAIN);
            String qrToken = intent.getStringExtra(ARG_QR_TOKEN);
            String objectId = intent.getStringExtra(ARG_OBJECT_ID);
            String itemId = intent.getStringExtra(ARG_ITEM_ID);
            boolean isQrCode = intent.getBooleanExtra(ARG_IS_QR_CODE, false);
            // A member is built only when both ids are non-empty. If either is missing, the
            // fragment gets null instead of a half-filled member.
            GroupMember member = (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(itemId)) ? null : new GroupMember(objectId, itemId);
            showBusinessCardFragment(domain, qrToken, member, isQrCode);
        } else {
            // This branch also runs when the page extra is absent, which is the case for intents
            // from createUriIntent and for SSO redirects.
            Uri data = intent.getData();
            // the query may carry access tokens, so it is left out of the log
            Log.d(TAG, "handleIntent(), data={}", data == null ? null : data.buildUpon().clearQuery().build());
            if (data == null) {
                return;
            }
            String action = data.getQueryParameter("action");
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if ("login".equalsIgnoreCase(action)) {
                String token = extractToken(data);
                String ssoUserId = data.getHost();
                //{ssoUserId}://login?action=login&token={AccessToken}&url={url}
                // getQueryParameter already decodes url once, as it was encoded into the target.
                String url = data.getQueryParameter("url");
                if (!TextUtils.isEmpty(token)) {
                    Bundle args = null;
                    if (!TextUtils.isEmpty(url)) {
                        Uri uri = Uri.parse(url);
                        args = new Bundle();
                        args.putParcelable("arg_uri", uri);
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    String eventName;
                    // A LoginFragment on screen means login was started from the login page, which
                    // is reported as "hybrid". Otherwise the token goes to the unlocking screen
                    // under the "pure" event name. A token that reaches neither fragment is only
                    // logged.
                    Fragment loginFragment = fragmentManager.findFragmentByTag(LoginFragment.TAG);
                    if (loginFragment == null) {
                        eventName = "pure_sso_login_user_id";
                        loginFragment = fragmentManager.findFragmentByTag("UnlockingFragment");
                    } else {
                        eventName = "hybrid_sso_login_user_id";
                    }
                    if (loginFragment != null) {
                        LoginView loginView = (LoginView) loginFragment;
                        loginView.onAchieveAccessToken(eventName, ssoUserId, token, args);
                    } else {
                        Log.w(TAG, "unable to continue login flow, can not find fragment");
                    }
                }
            }
        }
    }

    private void ensureUnlockingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("UnlockingFragment") == null) {
            Fragment fragment = new UnlockingFragment();
            // The fingerprint flag is set only on a plain launch, meaning one with no URI data and
            // not coming from logout. The caller's from_tag is copied along only in that case.
            if (getIntent() != null && getIntent().getData() == null && !getIntent().getBooleanExtra(ARG_FROM_LOGOUT, false)) {
                Bundle args = new Bundle();
                args.putBoolean("key_handle_fingerprint", true);
                if (getIntent().getStringExtra("from_tag") != null)
                    args.putString("from_tag", getIntent().getStringExtra("from_tag"));
                fragment.setArguments(args);
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The fragment is added without a back-stack entry, so back navigation never removes
            // it. The fixed tag is the one handleIntent searches for when passing an SSO token on.
            transaction.add(R.id.fragment_container, fragment, "UnlockingFragment");
            transaction.commit();
        }
    }

    public static boolean isStayOnLoginPage() {
        Log.i(TAG, "isStayOnLoginPage: isStayOnLoginPage={}", stayOnLoginPage);
        return stayOnLoginPage;
    }

    private static String extractToken(@NonNull Uri uri) {
        //remove encode,for token/access_token process
        Uri uri2 = Uri.parse(Uri.decode(uri.toString()));
        String token = uri2.getQueryParameter("token");
        if (TextUtils.isEmpty(token)) {
            token = uri2.getQueryParameter("access_token");
        }
        return token;
    }

    private void notifySsoLoginListener(Context context) {
        // The listener fires only when the intent came from the splash launch and MeetLinkHandler
        // is not already active. This activity is passed to it as the event value.
        if (AppUiUtils.isSplashLaunch(getIntent())
                && !MeetLinkHandler.getInstance().isActive()) {
            MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
            EventListener<Context> listener = delegate.getMeetLinkDetectedListener();
            if (listener != null) {
                listener.onEvent(this);
            }
        }
    }

    private void showBusinessCardFragment(@NonNull String domain, String qrToken, GroupMember member, boolean isQrCode) {
        FragmentManager fm = getSupportFragmentManager();
        BusinessCardFragment f = BusinessCardFragment.newInstance(domain, qrToken, member, isQrCode);
        // This page uses the same translucent animations for entering, exiting and popping. Its
        // back-stack entry lets back navigation return to the page below.
        fm.beginTransaction().setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                R.anim.translucent_enter, R.anim.translucent_exit).
                add(R.id.fragment_container, f, BusinessCardFragment.TAG).
                addToBackStack(null).commit();
    }

    private void showLoginFragment(String domain, String email, String phone, @Nullable Bundle appLinkBundle,
                                   Intent nextTaskIntent, Bundle meetingLinkBundle, boolean canBackToLastActivity,
                                   SsoOption ssoOption, String orgId, boolean showInputDomainPage) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoginFragment f = LoginFragment.newInstance(domain, email, phone,
                appLinkBundle, nextTaskIntent, meetingLinkBundle, ssoOption, orgId, showInputDomainPage);
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                        R.anim.translucent_enter, R.anim.translucent_exit);
        // replace removes the fragments already in the container, UnlockingFragment included, and
        // records no back-stack entry. Back then finds one root fragment and finishes, returning
        // to the previous activity. add with a back-stack entry lets back return to the screen
        // underneath.
        if (canBackToLastActivity) {
            transaction.replace(R.id.fragment_container, f, LoginFragment.TAG);
        } else {
            transaction.add(R.id.fragment_container, f, LoginFragment.TAG)
                    .addToBackStack(null);
        }
        transaction.commit();
    }

    private void showSignupFragment(@NonNull Bundle arguments) {
        FragmentManager fm = getSupportFragmentManager();
        SignUpFragment f = SignUpFragment.newInstance(arguments);
        fm.beginTransaction().setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                R.anim.translucent_enter, R.anim.translucent_exit)
                .add(R.id.fragment_container, f, SignUpFragment.TAG).addToBackStack(null).commit();
    }

    private void showSsoWebFragment(@NonNull Uri uri) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only one SSO web page is added at a time. A second URL while one is showing is stored by
        // openSsoLoginUrl but not displayed.
        if (fragmentManager.findFragmentByTag(SsoLoginFragment.TAG) == null) {
            SsoLoginFragment fragment = SsoLoginFragment.newInstance(uri);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, SsoLoginFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * The copy keeps the original action, data and extras but is pointed at this activity. The
     * ARG_SAVED_INTENT marker makes handleIntent keep it for getSavedIntent.
     */
    public static Intent createSavedIntent(Context context, Intent originIntent) {
        Intent savedIntent = new Intent(originIntent);
        savedIntent.setClass(context, OnBoardingActivity.class);
        savedIntent.putExtras(originIntent);
        savedIntent.putExtra(ARG_SAVED_INTENT, true);
        return savedIntent;
    }

    /**
     * Intents built here carry no page extra, so handleIntent treats the data as an SSO callback.
     * Having data also stops ensureUnlockingFragment from setting the fingerprint flag.
     */
    public static Intent createTaggedUriIntent(Context context, Uri data, String fromTag) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(data);
        if (fromTag != null) {
            intent.putExtra("from_tag", fromTag);
        }
        return intent;
    }

    public static Intent createUriIntent(Context context, Uri data) {
        return createTaggedUriIntent(context, data, null);
    }

    public static Intent createBusinessCardIntent(@NonNull Context context, @NonNull String domain, @Nullable String qrToken, @Nullable GroupMember member, boolean isQrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK; an
        // Activity context needs no flag.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(PAGE, PAGE_BUSINESS_CARD);
        intent.putExtra(ARG_DOMAIN, domain);
        intent.putExtra(ARG_QR_TOKEN, qrToken);
        // The member is flattened into two string extras. handleIntent rebuilds it only when both
        // are non-empty.
        if (member != null) {
            intent.putExtra(ARG_OBJECT_ID, member.getObjectId());
            intent.putExtra(ARG_ITEM_ID, member.getId());
        }
        intent.putExtra(ARG_IS_QR_CODE, isQrCode);
        // The back stack is always cleared, so the business card replaces any stacked login or
        // sign-up page.
        intent.putExtra(ARG_POP_BACK_STACK, true);
        return intent;
    }

    /**
     * Unlike the bundle variant below, this sets no ARG_POP_BACK_STACK, so sign-up stacks above
     * whatever page is showing.
     */
    public static Intent createSignupIntent(@NonNull Context context, @NonNull String domain, String email, boolean fromValidation) {
        Intent savedIntent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            savedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = SignUpFragment.createEmailArgs(domain, email, fromValidation);
        savedIntent.putExtra(PAGE, PAGE_SIGN_UP);
        savedIntent.putExtra(ARG_FRAGMENT_ARGS, args);
        return savedIntent;
    }

    public static Intent createSignupIntentWithBundle(@NonNull Context context, @NonNull String domain, @NonNull String email, @NonNull GroupMember member, String team, Bundle extra) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = SignUpFragment.createSignUpTokenArgs(domain, email, member, team, extra);
        intent.putExtra(PAGE, PAGE_SIGN_UP);
        intent.putExtra(ARG_FRAGMENT_ARGS, args);
        intent.putExtra(ARG_POP_BACK_STACK, true);
        return intent;
    }

    public static Intent createSimpleLoginIntent(Context context, String domain, String email,
                                                 String phone, boolean canBackToLastActivity) {
        // The single boolean here goes into the withoutNewTask slot. Passing true therefore stores
        // ARG_POP_BACK_STACK as false, while canBackToLastActivity is always false.
        return createLoginIntent(context, domain, email, phone, canBackToLastActivity, false, null, null, false);
    }

    public static Intent createLoginIntent(Context context, String domain, String email, String phone, boolean withoutNewTask, boolean canBackToLastActivity, SsoOption ssoOption, String orgId, boolean showInputDomainPage) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(PAGE, PAGE_LOGIN);
        // Empty values are left out, so handleIntent reads them as null rather than as empty
        // strings.
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra(ARG_DOMAIN, domain);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ARG_EMAIL, email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(ARG_PHONE, phone);
        }
        if (ssoOption != null) {
            intent.putExtra(ARG_SSO_OPTION, ssoOption);
        }
        if (!TextUtils.isEmpty(orgId)) {
            intent.putExtra(ARG_ORG_ID, orgId);
        }
        // The back stack is cleared unless withoutNewTask is true. For example, false gives
        // pop=true, and every stacked page is removed before login is added.
        intent.putExtra(ARG_POP_BACK_STACK, !withoutNewTask);
        intent.putExtra(ARG_CAN_BACK_TO_LAST_ACTIVITY, canBackToLastActivity);
        intent.putExtra(ARG_FOR_SHOW_INPUT_DOMAIN_PAGE, showInputDomainPage);
        return intent;
    }

    public static Intent createLogoutIntent(Context context, boolean logout) {
        // The ARG_FROM_LOGOUT extra is what ensureUnlockingFragment checks to skip setting the
        // fingerprint flag.
        Intent intent = new Intent(context, AppNavigator.getActivityClass(1001));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(OnBoardingActivity.ARG_FROM_LOGOUT, logout);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public Intent getSavedIntent() {
        return savedIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_on_boarding);
        ActivityInitializer.init(this);

        if (UiUtils.isPhone(this)) {
            // set orientation as portrait for activity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();

        // The session is reset before the link check below, on every creation of this activity.
        MepClientInternal.resetSession();

        // The unlocking page is added before handleIntent runs, so any page added from the intent
        // sits above it in the container.
        if (!MepClient.isLinked()) {
            ensureUnlockingFragment();
        }

        if (intent != null) {
            handleIntent(intent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UiUtils.isDarkMode(this)) {
                getWindow().setNavigationBarColor(Color.BLACK);
            }
        }
        // The flag is set only after the intent is handled, so it is still true when the activity
        // is recreated.
        stayOnLoginPage = true;
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            stayOnLoginPage = false;
        }
        // The sign-in's progress box (LoginFragment) is shown on this screen until it goes away.
        ProgressHudManager.dismissForContext(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // A fragment that implements the interceptor can consume back first; returning true stops
        // everything below.
        if (fragment instanceof BaseActivity2.BackPressInterceptor) {
            if (((BaseActivity2.BackPressInterceptor) fragment).handleBackPress()) {
                return;
            }
        }
        List<Fragment> fragments = new ArrayList<>(fragmentManager.getFragments());
        for (Iterator<Fragment> it = fragments.iterator(); it.hasNext(); ) {
            Fragment f = it.next();
            if (!rootFragmentClasses.contains(f.getClass())) {
                it.remove();
            }
        }
        // At most one root page left means there is nothing to go back to inside the flow, so the
        // activity closes. For example, UnlockingFragment plus LoginFragment counts 2, and super
        // pops back to unlocking.
        if (fragments.size() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent");
        Intent oldIntent = getIntent();
        if (oldIntent != null) {
            Log.d(TAG, "onNewIntent: old extras={}", oldIntent.getExtras());
            // setIntent below replaces the whole intent, so the earlier next-task intent is copied
            // in first to survive it. If both intents carry one, the older one wins.
            if (oldIntent.hasExtra(ARG_NEXT_TASK_INTENT)) {
                intent.putExtra(ARG_NEXT_TASK_INTENT, (Parcelable) oldIntent.getParcelableExtra(ARG_NEXT_TASK_INTENT));
            }
        }
        setIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The current activity is cleared after super.onPause, and onResume sets it before
        // super.onResume, so it is set only while this screen is in the foreground.
        AppContext.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        AppContext.setCurrentActivity(this);
        notifySsoLoginListener(this);
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void openSsoLoginUrl(@NonNull Uri uri) {
        Log.d(TAG, "open sso login url: " + uri.toString());
        // The URL is stored before it is opened, whichever path is taken.
        SharedPrefsUtils.putString(this, "key_sso_login_url", uri.toString());
        // An embedded web page is used when the config enables it. Otherwise an external viewer is
        // started, and nothing happens if no app can handle the URI.
        if (ConfigManager.getInstance().isEnabled(R.bool.sso_using_embed)) {
            showSsoWebFragment(uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (DimenUtil.canResolveIntent(this, intent)) {
                startActivity(intent);
            }
        }
    }

}
