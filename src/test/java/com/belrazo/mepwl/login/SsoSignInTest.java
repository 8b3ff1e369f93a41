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
 * An org that signs everyone in with its identity provider (the seed's Sky Clinic, portal
 * sky.localhost). The portal opens the IdP's page; a token it hands back that the engine refuses shows
 * an error on the sign-in page; the user goes through the page again, and the access token it then
 * hands back opens home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SsoSignInTest {
    @Test
    public void signInWithOrgsIdentityProviderOpensHome() throws Exception {
        AppRunner app = new AppRunner();
        Activity signIn = app.openSignIn();
        // the IdP's page hands back a token the engine does not know (an old one)
        String back = throughIdpPage(signIn).replaceAll("token=[^&]*", "token=expired-token");
        follow(app, signIn, back);
        android.app.Dialog error = null;
        for (int t = 0; t < 50 && (error == null || !error.isShowing()); t++, AppRunner.run(100)) {
            error = ShadowDialog.getLatestDialog();
        }
        assertTrue("sign-in page: no error for the refused token", error != null && error.isShowing());
        assertEquals(signIn.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        app.save(error);
        tap(error.findViewById(android.R.id.button1));
        AppRunner.run(300);
        assertEquals("user-sol is not signed in", null, new BinderSdkImpl().getUserId());

        follow(app, signIn, throughIdpPage(signIn));
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals("user-sol", new BinderSdkImpl().getUserId());
    }

    /** The portal and Continue (when the page asks for it), then at the IdP's page the user signs in:
     *  returns the address the page sends the browser back to. */
    private static String throughIdpPage(Activity signIn) {
        View site = signIn.findViewById(R.id.login_site_name);
        if (site.isShown()) {
            ((EditText) site).setText("sky.localhost");
            AppRunner.run(100);
            tap(signIn.findViewById(R.id.login_continue));
        }
        View web = null;
        for (int t = 0; t < 50 && (web == null || !web.isShown()); t++, AppRunner.run(100)) {
            web = signIn.findViewById(R.id.sso_login_webview);
        }
        assertTrue("no identity provider page after the portal", web != null && web.isShown());
        String page = shadowOf((WebView) web).getLastLoadedUrl();
        String back = LoginHandler.ssoRedirect(new BinderSdkImpl().store(), page, "sol@example.com", "Sol12345");
        assertNotNull("IdP refused " + page, back);
        return back;
    }

    /** The page sends the browser back to the app's address: the app opens the link. */
    private static void follow(AppRunner app, Activity signIn, String back) throws Exception {
        View web = signIn.findViewById(R.id.sso_login_webview);
        app.save(signIn);
        shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading((WebView) web, back);
        Intent link = shadowOf(signIn).getNextStartedActivity();
        open(app, signIn, link.getDataString());
    }

    /** The browser opens the link: the app's scheme activity hands it to the sign-in screen (single task). */
    private static void open(AppRunner app, Activity onBoarding, String url) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        String target = onBoarding.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        Activity scheme = app.launch(Class.forName(target).asSubclass(Activity.class), link);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(onBoarding, shadowOf(scheme).getNextStartedActivity());
    }
}
