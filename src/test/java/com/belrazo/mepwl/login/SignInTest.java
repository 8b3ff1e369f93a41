package com.belrazo.mepwl.login;

import android.app.Activity;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** Sign in with email and password from the welcome screen, against the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    @Test
    public void signInWithEmailAndPasswordOpensHome() {
        Activity home = new AppRunner().signInAsDemo();
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
    }
}
