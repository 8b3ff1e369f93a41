package com.belrazo.mepwl.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.handlers.LoginHandler;

import static com.belrazo.mepwl.Contacts.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: an org that signs everyone in with its identity provider (the seed's Sky Clinic, portal
 * sky.localhost). A sign-in link with a token the server does not know shows an error on the welcome
 * screen; then the portal opens the IdP's page, and the access token it hands back opens home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SsoSignInTest {
    @Test
    public void signInWithOrgsIdentityProviderOpensHome() throws Exception {
        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.followTo(OnBoardingActivity.class, 5000);
        // an old sign-in link comes back from the browser: its token is no longer good
        open(app, welcome, "moxo://sky.localhost?action=login&token=expired-token");
        android.app.Dialog error = null;
        for (int t = 0; t < 50 && (error == null || !error.isShowing()); t++, AppRunner.run(100)) {
            error = ShadowDialog.getLatestDialog();
        }
        assertTrue("welcome screen: no error for the bad token", error != null && error.isShowing());
        assertEquals(welcome.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        app.save(welcome);
        tap(error.findViewById(android.R.id.button1));
        AppRunner.run(300);

        tap(welcome.findViewById(R.id.btn_login));
        Activity signIn = app.follow(1, 3000);
        ((EditText) signIn.findViewById(R.id.login_site_name)).setText("sky.localhost");
        AppRunner.run(100);
        tap(signIn.findViewById(R.id.login_continue));
        View web = null;
        for (int t = 0; t < 50 && (web == null || !web.isShown()); t++, AppRunner.run(100)) {
            web = signIn.findViewById(R.id.sso_login_webview);
        }
        assertTrue("no identity provider page after the portal", web != null && web.isShown());
        app.save(signIn);
        String page = shadowOf((WebView) web).getLastLoadedUrl();
        // at the identity provider's page the user signs in; the browser is sent back to the app
        String back = LoginHandler.ssoRedirect(new BinderSdkImpl().store(), page, "sol@example.com", "Sol12345");
        assertNotNull("IdP refused " + page, back);
        shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading((WebView) web, back);
        Intent link = shadowOf(signIn).getNextStartedActivity();
        open(app, signIn, link.getDataString());
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals("user-sol", new BinderSdkImpl().getUserId());
    }

    /** The browser opens the link: the app's scheme activity hands it to the sign-in screen (single task). */
    private static void open(AppRunner app, Activity onBoarding, String url) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        String target = onBoarding.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        Activity scheme = app.launch(Class.forName(target).asSubclass(Activity.class), link);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(onBoarding, shadowOf(scheme).getNextStartedActivity());
    }
}
