package com.belrazo.mepwl.login;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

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
    @Test
    public void signInWithEmailAndPasswordOpensHome() {
        Activity home = new AppRunner().signInAsDemo();
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
    }

    @Test
    public void wrongPasswordStaysOnSignInAndShowsError() {
        AppRunner app = new AppRunner();
        Activity login = app.openSignIn();
        AppRunner.signIn(login, "demo@example.com", "wrong-password");
        assertEquals(login, app.follow(1, 5000));
        assertEquals(View.VISIBLE, login.findViewById(R.id.group_error_msg).getVisibility());
    }
}
