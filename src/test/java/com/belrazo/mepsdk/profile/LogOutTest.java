package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log out from the account page (home's profile button); the welcome screen shows, also on the next cold start;
 *  a client who logs in next gets the client's tabbed home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogOutTest {
    @Test
    public void logOutShowsWelcomeNowAndOnNextStart() {
        // what the library's startup provider does on a device: the app learns when it is in the foreground
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity account = Contacts.openAccount(app, home);
        Contacts.tap(account.findViewById(R.id.profile_logout));
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Activity welcome = app.follow(2, 5000);
        assertTrue("welcome screen, got " + welcome, welcome instanceof OnBoardingActivity);
        assertNull(new BinderSdkImpl().getUserId());
        app.launch(SplashActivity.class, null);
        Activity again = app.follow(3, 5000);
        assertTrue("welcome screen on cold start, got " + again, again instanceof OnBoardingActivity);
        // a client signing in next gets her own home (the tabbed one), not the role of the user before
        Contacts.tap(again.findViewById(R.id.btn_login));
        AppRunner.signIn(app.follow(1, 3000), "cleo@example.com", "Cleo1234");
        Activity home2 = app.follow(3, 10000);
        assertTrue("client home, got " + home2, home2 instanceof MainActivity);
        AppRunner.run(1000);
        app.save(home2);
        TabLayout tabs = home2.findViewById(R.id.tab_layout);
        assertTrue("tabs shown", tabs != null && tabs.isShown() && tabs.getTabCount() >= 3);
    }
}
