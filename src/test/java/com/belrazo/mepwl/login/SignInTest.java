package com.belrazo.mepwl.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: sign in with email and password from the welcome screen, against the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    private Activity openSignIn(AppRunner app) {
        app.launch(SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        welcome.findViewById(R.id.btn_login).performClick();
        return app.follow(1, 3000);
    }

    private static void signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void signInWithEmailAndPasswordOpensHome() {
        AppRunner app = new AppRunner();
        Activity login = openSignIn(app);
        signIn(login, "demo@example.com", "Demo1234");
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
    }

    @Test
    public void wrongPasswordStaysOnSignInAndShowsError() {
        AppRunner app = new AppRunner();
        Activity login = openSignIn(app);
        signIn(login, "demo@example.com", "wrong-password");
        Activity after = app.follow(1, 5000);
        assertEquals(login, after);
        assertEquals(View.VISIBLE, login.findViewById(R.id.group_error_msg).getVisibility());
    }
}
