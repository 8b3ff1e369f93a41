package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.AddAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.callback.ProfileInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: add a second account (another org's portal) from the account switcher; the app goes on as it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddAccountTest {
    @Test
    public void addSecondAccountSwitchesToIt() {
        AppRunner app = new AppRunner();
        Activity next = addAccount(app, app.signInAsDemo(), "acme.localhost", "dana@example.com", "Dana1234");
        assertTrue("home screen, got " + next, next instanceof DashboardActivity);
        assertEquals("user-dana", new BinderSdkImpl().getUserId());
        assertEquals("dana@example.com", ProfileInteractorImpl.getInstance().getBinderInfo().getEmail());
        AppRunner.run(2000);
        StringBuilder texts = new StringBuilder();
        collect(next.getWindow().getDecorView(), texts);
        assertTrue("home shows: " + texts, texts.indexOf("Acme Partners") >= 0 && texts.indexOf("Demo Org") < 0);
        // the engine is shared by the tests of this run
        Store store = new BinderSdkImpl().store();
        store.set(store.findObject("account", "user_id", "user-dana"), Store.SELF, "status", "LOGGED_OUT");
    }

    /** From home: account page, "switch account", "add account", the portal, then email and password. */
    public static Activity addAccount(AppRunner app, Activity home, String site, String email, String password) {
        Activity accounts = openSwitcher(app, home);
        Contacts.tap(accounts.findViewById(R.id.layout_switch_account_add_account));
        Activity screen = app.follow(1, 3000);
        assertTrue("add account screen, got " + screen, screen instanceof AddAccountActivity);
        AppRunner.signIn(screen, site, email, password);
        return app.follow(3, 10000);
    }

    /** From home: the profile button -> the account page (switch account, Log Out). */
    public static Activity openAccount(AppRunner app, Activity home) {
        return Contacts.openAccount(app, home);
    }

    /** From home: account page, "switch account": the account switcher. */
    public static Activity openSwitcher(AppRunner app, Activity home) {
        Activity profile = openAccount(app, home);
        Contacts.tap(profile.findViewById(R.id.profile_switch_account));
        Activity accounts = app.follow(1, 3000);
        assertTrue("account switcher, got " + accounts, accounts instanceof AccountActivity);
        return accounts;
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
