/*
 * Hosts AddAccountFragment in fragment_container, always under its simple class name as the tag,
 * so every later lookup can find it. onCreate builds the fragment from the launch intent's extras
 * unless one was restored. onNewIntent either sends a login link to the existing fragment or swaps
 * that fragment for one built from the new extras. A static flag records whether this page is up:
 * it is set on create or on a new intent, and cleared only when the activity really finishes. At
 * that point onDestroy picks the next screen from the fragment's switched flag. SSO URLs open
 * either in an embedded fragment or in an external viewer, chosen by a config switch.
 */
package com.belrazo.mepwl.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config2.ConfigManager;
import app.util.SharedPrefsUtils;

import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseActivity2.BackPressInterceptor;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

/**
 * The activity for multi-account login.
 *
 */
public class AddAccountActivity extends BaseActivity implements UriCallback {

    /**
     * Holds the fragment found by tag or newly created. onDestroy reads its mIsAccountSwitched
     * flag without checking for null.
     */
    private AddAccountFragment addAccountFragment;
    /**
     * Process-wide, so it is shared by every instance of this activity. A destroy caused by a
     * configuration change leaves it true, because only a finishing destroy resets it.
     */
    private static boolean accountPageVisible = false;

    /**
     * Lets other screens, such as onboarding code, ask whether the add-account page is still open.
     * Reading the flag has no side effects beyond logging.
     */
    public static boolean isStayOnAddAccountPage() {
        Log.i("AddAccountActivity", "isStayOnAddAccountPage: isStayOnAddAccountPage={}",
                accountPageVisible);
        return accountPageVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AddAccountActivity", "onCreate: ");

        setContentView(R.layout.activity_add_account);

        final FragmentManager fm = getSupportFragmentManager();

        Intent intent = getIntent();
        // A missing intent is replaced by an empty one, so every getXxxExtra call below returns
        // null or its default instead of failing.
        if (intent == null) {
            intent = new Intent();
        }

        // After recreation the FragmentManager has already restored the fragment under this tag.
        // Reusing it avoids stacking a second copy in the container.
        addAccountFragment =
                (AddAccountFragment) fm.findFragmentByTag(AddAccountFragment.class.getSimpleName());
        if (addAccountFragment == null) {
            // fresh login
            addAccountFragment =
                    AddAccountFragment.newInstance(
                            intent.getStringExtra("domain"),
                            intent.getStringExtra("email"),
                            intent.getStringExtra("phone"),
                            intent.getBundleExtra("app_link"),
                            intent.getBundleExtra("meeting_link_bundle"),
                            intent.getParcelableExtra("next_task_intent"),
                            intent.getBooleanExtra("pop_up_biometric_prompt", false),
                            intent.getParcelableExtra("sso_option"),
                            intent.getStringExtra("org_id"),
                            intent.getBooleanExtra("show_input_domain_page", false));
            fm.beginTransaction()
                    .add(R.id.fragment_container, addAccountFragment, AddAccountFragment.class.getSimpleName())
                    .commit();
        }
        // Set even when the fragment was restored, so the flag is true again after recreation.
        accountPageVisible = true;
    }

    /**
     * A login link the activity was started with is handled here, after onStart has added the
     * fragment and created its views, which showNextStep uses.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            // Case-insensitive match, so both action=login and action=LOGIN are accepted. Links
            // with any other action are ignored here.
            if ("login".equalsIgnoreCase(data.getQueryParameter("action"))) {
                handleLoginLink(data);
            }
        }
    }

    /**
     * Takes the token from extractToken and passes the link's host as the email argument. The
     * optional url query parameter is wrapped as a Uri under arg_uri for the fragment to open
     * after login. Nothing happens when no token is found, or when the tagged fragment is not an
     * AddAccountFragment.
     */
    private void handleLoginLink(Uri uri) {
        String accessToken = extractToken(uri);
        String email = uri.getHost();
        String url = uri.getQueryParameter("url");
        if (!TextUtils.isEmpty(accessToken)) {
            Bundle appLinkBundle = null;
            if (!TextUtils.isEmpty(url)) {
                appLinkBundle = new Bundle();
                appLinkBundle.putParcelable("arg_uri", Uri.parse(url));
            }
            Fragment addFragment = getSupportFragmentManager().findFragmentByTag(AddAccountFragment.class.getSimpleName());
            if (addFragment instanceof AddAccountFragment) {
                ((AddAccountFragment)addFragment).onAchieveAccessToken("hybrid_sso_login_user_id", email, accessToken, appLinkBundle);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            intent = new Intent();
        }

        // A login link goes to the fragment that is already shown, and the method returns before
        // that fragment can be replaced.
        if (intent.getData() != null) {
            Uri data = intent.getData();
            if ("login".equalsIgnoreCase(data.getQueryParameter("action"))) {
                handleLoginLink(data);
                return;
            }
        }
        final FragmentManager fm = getSupportFragmentManager();
        addAccountFragment =
                (AddAccountFragment) fm.findFragmentByTag(AddAccountFragment.class.getSimpleName());
        // The fragment is replaced only if one exists; with none in the manager, nothing is added.
        // The remove and the add are separate transactions committed in that order, so the new
        // fragment takes the same tag.
        if (addAccountFragment != null) {
            fm.beginTransaction().remove(addAccountFragment).commit();
            addAccountFragment =
                    AddAccountFragment.newInstance(
                            intent.getStringExtra("domain"),
                            intent.getStringExtra("email"),
                            intent.getStringExtra("phone"),
                            intent.getBundleExtra("app_link"),
                            intent.getBundleExtra("meeting_link_bundle"),
                            intent.getParcelableExtra("next_task_intent"),
                            intent.getBooleanExtra("pop_up_biometric_prompt", false),
                            intent.getParcelableExtra("sso_option"),
                            intent.getStringExtra("org_id"),
                            intent.getBooleanExtra("show_input_domain_page", false));
            fm.beginTransaction()
                    .add(
                            R.id.fragment_container,
                            addAccountFragment,
                            AddAccountFragment.class.getSimpleName())
                    .commit();
        }
        accountPageVisible = true;
    }

    /**
     * Decodes the whole link first, so a token inside a percent-encoded query can still be read.
     * For example, "?x=1%26token%3Dabc" decodes to "?x=1&token=abc". The token parameter wins over
     * access_token. The result is null or empty when neither holds a value.
     */
    private String extractToken(@NonNull Uri uri) {
        Uri decodedLink = Uri.parse(Uri.decode(uri.toString()));
        String accessToken = decodedLink.getQueryParameter("token");
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = decodedLink.getQueryParameter("access_token");
        }
        return accessToken;
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells a real exit from a recreation, so the page flag and the navigation
        // below only take effect when the activity is leaving for good.
        if (isFinishing()) {
            accountPageVisible = false;
            // A replaced account goes straight to the main window. Otherwise, if no account is
            // linked and the onboarding login page is not already shown, onboarding is started in
            // its logged-out state.
            if (addAccountFragment.mIsAccountSwitched) {
                MepClientInternal.showMEPWindow(this);
            } else if (!MepClient.isLinked()
                    && !OnBoardingActivity.isStayOnLoginPage()) {
                startActivity(OnBoardingActivity.createLogoutIntent(this, false));
            }
        }
        super.onDestroy();
    }

    /**
     * The tag check keeps a second SSO page from being added on repeated calls. The back-stack
     * entry lets Back pop the SSO page and return to the add-account fragment.
     */
    private void showSsoEmbedPage(@NonNull Uri uri) {
        FragmentManager fm = getSupportFragmentManager();
        String fragmentTag = SsoLoginFragment.TAG;
        if (fm.findFragmentByTag(fragmentTag) == null) {
            Fragment ssoFragment = SsoLoginFragment.newInstance(uri);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, ssoFragment, fragmentTag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Saves the URL under key_sso_login_url before opening it. The embed config flag chooses
     * between the in-app page and an external ACTION_VIEW. In the external case nothing happens
     * when no activity can handle the intent.
     */
    @Override
    public void openSsoLoginUrl(@NonNull Uri uri) {
        Log.d("AddAccountActivity", "open sso login url: " + uri.toString());
        // Remember the SSO url being opened
        SharedPrefsUtils.put(this, "key_sso_login_url", uri.toString());
        if (ConfigManager.getInstance().isEnabled(R.bool.sso_using_embed)) {
            showSsoEmbedPage(uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (DimenUtil.isIntentAvailable(this, intent)) {
                startActivity(intent);
            }
        }
    }

    /**
     * The fragment in the container gets the first chance at Back. If it returns true the press is
     * consumed; otherwise the default behaviour, such as finishing or popping the back stack,
     * runs.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragmentById = fm.findFragmentById(R.id.fragment_container);
        if (fragmentById instanceof BackPressInterceptor) {
            if (((BackPressInterceptor) fragmentById).handleBackPress()) return;
        }

        super.onBackPressed();
    }
}
