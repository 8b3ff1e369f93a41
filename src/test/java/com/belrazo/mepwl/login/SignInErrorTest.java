package com.belrazo.mepwl.login;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Job 2's error path: a wrong password keeps the user on the sign-in screen and shows the error. */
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
        assertEquals("6.1.0 (1)", ((android.widget.TextView) login.findViewById(R.id.tv_version)).getText().toString());
    }
}
