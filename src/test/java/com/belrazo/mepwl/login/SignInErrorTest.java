package com.belrazo.mepwl.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Error path: a wrong password keeps the user on the sign-in screen and shows the error; then the user
 *  goes back to the portal page, continues again and signs in with the phone number instead of the email. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInErrorTest {
    @Test
    public void wrongPasswordStaysOnSignInAndShowsError() {
        AppRunner app = new AppRunner();
        Activity login = app.openSignIn();
        AppRunner.signIn(login, "demo@example.com", "wrong-password");
        assertEquals(login, app.follow(1, 5000));
        assertEquals(View.VISIBLE, login.findViewById(R.id.group_error_msg).getVisibility());
        assertTrue("error shown", login.findViewById(R.id.text_error_msg).isShown());
        assertEquals("6.1.0 (1)", ((android.widget.TextView) login.findViewById(R.id.tv_version)).getText().toString());
        app.save(login);

        // Back to the portal page and on again: the cleared phone field still starts in a country the picker lists.
        login.onBackPressed();
        AppRunner.run(500);
        View next = login.findViewById(R.id.login_continue);
        assertTrue("Continue offered again", next.isShown() && next.isEnabled());
        next.performClick();
        for (int t = 0; t < 5000 && !login.findViewById(R.id.login_email).isShown(); t += 100) AppRunner.run(100);

        View toPhone = login.findViewById(R.id.switch_email_or_phone);
        assertTrue("email/phone switch offered", toPhone.isShown() && toPhone.isEnabled());
        toPhone.performClick();
        AppRunner.run(200);
        EditText phone = login.findViewById(R.id.phone_number_view_login).findViewById(R.id.epnv_phone_number);
        assertTrue("phone field shown", phone.isShown());
        phone.setText("2015550100");
        ((EditText) login.findViewById(R.id.login_password)).setText("Demo1234");
        app.save(login);
        View logIn = login.findViewById(R.id.login_button);
        assertTrue("Log In can't be tapped", logIn.isShown() && logIn.isEnabled());
        logIn.performClick();
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals("user-demo", new BinderSdkImpl().getUserId());
    }
}
