package com.belrazo.mepwl.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;
import app.sdk.handlers.LoginHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: sign in with the org's identity provider from the welcome screen; the access token it hands back opens home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SsoSignInTest {
    @Test
    public void signInWithOrgsIdentityProviderOpensHome() throws Exception {
        Store store = new BinderSdkImpl().store();
        // the org signs everyone in with one identity provider
        Map<String, Object> idp = store.create("org-demo", "idp-demo", "idp");
        idp.put("idp_name", "Demo Sign-On");
        idp.put("idp_id", "idp-demo");
        idp.put("idp_roles", Arrays.asList("ROLE_TYPE_NORMAL", "ROLE_TYPE_LOCAL"));
        try {
            AppRunner app = new AppRunner();
            app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
            app.agree();
            Activity welcome = app.follow(3, 5000);
            View sso = welcome.findViewById(R.id.btn_shared_sso_login);
            assertEquals(View.VISIBLE, sso.getVisibility());
            sso.performClick();
            AppRunner.run(1000);
            WebView web = welcome.findViewById(R.id.sso_login_webview);
            String page = shadowOf(web).getLastLoadedUrl();
            // at the identity provider's page the user signs in; the browser is sent back to the app
            String back = LoginHandler.ssoRedirect(store, page, "demo@example.com", "Demo1234");
            assertNotNull("IdP refused " + page, back);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
            Intent link = shadowOf(welcome).getNextStartedActivity();
            String target = welcome.getPackageManager().resolveActivity(link, 0).activityInfo.name;
            Activity scheme = app.launch(Class.forName(target).asSubclass(Activity.class), link);
            // the welcome screen (single task) gets the link again
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(welcome, shadowOf(scheme).getNextStartedActivity());
            Activity home = app.follow(3, 10000);
            assertTrue("home screen, got " + home, home instanceof DashboardActivity);
            assertEquals("user-demo", new BinderSdkImpl().getUserId());
        } finally {
            store.remove("org-demo", "idp-demo");
        }
    }
}
