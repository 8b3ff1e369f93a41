package com.belrazo.mepwl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts as Android starts it and leads a new user from the splash to the welcome screen.
 *  Also the README's start command: pictures of each screen go to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void newUserGoesFromSplashToWelcomeScreen() {
        AppRunner app = new AppRunner();
        app.launch(SplashActivity.class, null);
        AppRunner.run(300);
        android.widget.Button agree = ShadowDialog.getLatestDialog().findViewById(R.id.button1);
        assertEquals(agree.getContext().getString(R.string.I_agree), agree.getText().toString());
        app.agree();
        Activity welcome = app.follow(3, 5000);
        assertTrue("welcome screen, got " + welcome, welcome instanceof OnBoardingActivity);
        TextView login = welcome.findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(welcome.getString(R.string.Log_In), login.getText().toString());
        // no stand-in background over the logo and title
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.textView3).getVisibility());
    }
}
