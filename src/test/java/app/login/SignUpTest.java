package app.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static com.belrazo.mepwl.Contacts.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign up from the welcome screen in the seeded demo org, which lets clients sign themselves up and
 *  skips the email code: email, then password and name; the new user is a client of the org and lands at
 *  the client's home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {
    @Test
    public void signUpOpensHomeAsNewUser() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.followTo(OnBoardingActivity.class, 5000);
        View signUpButton = welcome.findViewById(R.id.unlocking_signup);
        for (int t = 0; t < 50 && !signUpButton.isShown(); t++) AppRunner.run(100);
        app.save(welcome);
        tap(signUpButton);
        Activity signUp = app.follow(1, 3000);
        AppRunner.run(500);
        type(signUp.findViewById(R.id.signup_email_page_email), "newbie@example.com");
        AppRunner.run(300);
        app.save(signUp);
        tap(signUp.findViewById(R.id.signup_email_page_continue));
        // the org skips the email code: the profile page follows, with the server's password rule
        View rule = null;
        for (int t = 0; t < 50 && (rule == null || !rule.isShown()); t++, AppRunner.run(100)) {
            rule = signUp.findViewById(R.id.password_rule_text);
        }
        type(signUp.findViewById(R.id.password_view).findViewById(R.id.et_password), "Newbie123");
        type(signUp.findViewById(R.id.signup_submit_page_first_name), "Nina");
        type(signUp.findViewById(R.id.signup_submit_page_last_name), "Newman");
        AppRunner.run(300);
        app.save(signUp);
        tap(signUp.findViewById(R.id.signup_submit_page_submit));
        AppRunner.run(1000);
        android.app.Dialog terms = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) {
            app.save(terms);
            // the user agrees to the terms: that button submits
            tap(Views.withText(terms.getWindow().getDecorView(), signUp.getString(R.string.I_agree).toUpperCase()));
        }
        // a client of the org, not one of its staff: the client's home (the org's channels), without internal links
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        View root = home.getWindow().getDecorView();
        for (int t = 0; Views.withText(root, "Customer Care") == null && t < 50; t++) AppRunner.run(100);
        app.save(home);
        assertNotNull("client home's channels: " + Views.text(root), Views.withText(root, "Customer Care"));
        assertNull("no internal link for a client", Views.withText(root, "Help Center"));
        String userId = Accounts.findUser(store, "newbie@example.com", null);
        assertNotNull(userId);
        assertEquals("Nina", store.getString(userId, Store.SELF, "first_name"));
        assertEquals(userId, new BinderSdkImpl().getUserId());
        assertEquals(100L, store.getLong(userId, Store.SELF, "user_type"));
        assertEquals("org-demo", store.getString(userId, Store.SELF, "org_id"));
        assertFalse("not among the org's members", store.getList("org-demo", Store.SELF, "members").contains(userId));
    }

    private static void type(View field, String text) {
        assertTrue("shown: " + field, field != null && field.isShown());
        ((EditText) field).setText(text);
    }
}
