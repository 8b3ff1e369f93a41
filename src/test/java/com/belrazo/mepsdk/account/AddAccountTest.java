package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Add a second account (another org's portal) from the account switcher; the app goes on as it.
 *  The switcher is the client account page's menu item (ProfileFragment2): Erin, a client with the dashboard home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddAccountTest {
    @Test
    public void addSecondAccountSwitchesToIt() {
        AppRunner app = new AppRunner();
        Activity next = addAccount(app, signInAsErin(app), "acme.localhost", "dana@example.com", "Dana1234");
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

    /** Erin (a client of the demo org) signs in from the start; her home is the dashboard. */
    public static Activity signInAsErin(AppRunner app) {
        AppRunner.signIn(app.openSignIn(), "erin@example.com", "Erin1234");
        return app.followTo(DashboardActivity.class, 10000);
    }

    /** From a client's home: the switcher, "add account", the portal, then email and password. */
    public static Activity addAccount(AppRunner app, Activity home, String site, String email, String password) {
        Activity accounts = openSwitcher(app, home);
        Contacts.tap(accounts.findViewById(R.id.layout_switch_account_add_account));
        Activity screen = app.follow(1, 3000);
        assertTrue("add account screen, got " + screen, screen instanceof AddAccountActivity);
        AppRunner.signIn(screen, site, email, password);
        return app.follow(3, 10000);
    }

    /** A client's home -> the profile button (the account page) -> its header -> her own account
     *  (ProfileFragment2) -> the account-switch menu item: the account switcher. */
    public static Activity openSwitcher(AppRunner app, Activity home) {
        Activity page = Contacts.openAccount(app, home);
        Contacts.tap(page.findViewById(R.id.profile_abstract_group));
        Activity account = app.follow(1, 3000);
        AppRunner.run(1000);
        Toolbar bar = account.findViewById(R.id.ext_profile_toolbar);
        assertNotNull("the header opened no client account page (ProfileFragment2), got " + account, bar);
        Contacts.tap(bar.getMenu().findItem(R.id.menu_account_switch).getActionView());
        Activity accounts = app.follow(1, 3000);
        assertTrue("account switcher, got " + accounts, accounts instanceof AccountActivity);
        return accounts;
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
