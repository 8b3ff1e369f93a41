package app.login;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 7: sign up from the welcome screen with the code sent by email; the new user lands at home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {
    @Test
    public void signUpWithEmailCodeOpensHomeAsNewUser() {
        Store store = new BinderSdkImpl().store();
        String settings = store.getString("org-demo", Store.SELF, "group_settings");
        store.set("org-demo", Store.SELF, "group_settings", "{\"enable_client_self_signup\":true}");
        // an org that verifies new users' email addresses (the demo org skips it: ignore_email_verification)
        String caps = store.getString("org-demo", Store.SELF, "group_caps");
        store.set("org-demo", Store.SELF, "group_caps", caps.replace("\"ignore_email_verification\":true", "\"ignore_email_verification\":false"));
        try {
            AppRunner app = new AppRunner();
            app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
            app.agree();
            app.follow(3, 5000);
            // the org's new setting reaches the app with its next start
            app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
            app.follow(3, 5000).findViewById(R.id.unlocking_signup).performClick();
            Activity signUp = app.follow(1, 3000);
            ((EditText) signUp.findViewById(R.id.signup_email_page_email)).setText("newbie@example.com");
            signUp.findViewById(R.id.signup_email_page_continue).performClick();
            String code = null;
            for (int t = 0; t < 10000 && code == null; t += 250) {
                AppRunner.run(250);
                code = store.getString("code:newbie@example.com", Store.SELF, "verification_code");
            }
            assertNotNull("no code sent", code);
            ViewGroup boxes = signUp.findViewById(R.id.signup_verify_page_code);
            for (int i = 0; i < boxes.getChildCount(); i++) {
                ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
            }
            AppRunner.run(2500);
            ((EditText) signUp.findViewById(R.id.password_view).findViewById(R.id.et_password)).setText("Newbie123");
            ((EditText) signUp.findViewById(R.id.signup_submit_page_first_name)).setText("Nina");
            ((EditText) signUp.findViewById(R.id.signup_submit_page_last_name)).setText("Newman");
            signUp.findViewById(R.id.signup_submit_page_submit).performClick();
            AppRunner.run(1000);
            android.app.Dialog terms = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (terms != null && terms.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) terms).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Activity home = app.follow(3, 10000);
            assertTrue("home screen, got " + home, home instanceof DashboardActivity);
            String userId = Accounts.findUser(store, "newbie@example.com", null);
            assertNotNull(userId);
            assertEquals("Nina", store.getString(userId, Store.SELF, "first_name"));
            assertEquals(userId, new BinderSdkImpl().getUserId());
        } finally {
            store.set("org-demo", Store.SELF, "group_settings", settings);
            store.set("org-demo", Store.SELF, "group_caps", caps);
        }
    }
}
