package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import app.binder.client.LoggerProvider;
import app.callback.ProfileInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Three client accounts (Erin of the demo org, Kira of Acme, Otto of Beta; clients reach the switcher
 * from home): switch among them by tapping a row, home's header shows the current org; then log out one with a
 * long press on its row in the switcher, and another on the switcher's edit screen: each row goes and the engine
 * holds each signed out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchAccountTest {
    @Test
    public void switchAmongThreeThenLogOutTwo() {
        AppRunner app = new AppRunner();
        Activity home = AddAccountTest.addAccount(app, AddAccountTest.signInAsErin(app), "acme.localhost", "kira@example.com", "Kira1234");
        assertHeader(home, "Acme Partners", "Demo Org");
        home = AddAccountTest.addAccount(app, home, "beta.localhost", "otto@example.com", "Otto1234");
        assertHeader(home, "Beta Works", "Acme Partners");
        home = switchTo(app, home, "kira@example.com", "user-kira", "Acme Partners", "Beta Works");
        // the branding task's thread reaches the profile while the switch's release closes its subscriptions
        Dispatcher engine = ((BinderSdkImpl) LoggerProvider.getInstance()).dispatcher();
        engine.on("UNSUBSCRIBE_USER", SwitchAccountTest::profileReadMeanwhile);
        try {
            home = switchTo(app, home, "erin@example.com", "user-erin", "Demo Org", "Acme Partners");
        } finally {
            engine.on("UNSUBSCRIBE_USER", null);
        }

        Activity accounts = AddAccountTest.openSwitcher(app, home);
        RecyclerView list = listOf(accounts, R.id.recyclerview_switch_account_account_list, 3);
        View otto = row(list, "otto@example.com");
        assertTrue("row shown and enabled", otto.isShown() && otto.isEnabled());
        otto.performLongClick();                                   // the switcher's own menu
        AppRunner.run(500);
        ListView rowMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rowMenu.performItemClick(rowMenu.getChildAt(0), 0, 0);     // "Log Out"
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int t = 0; list.getAdapter().getItemCount() > 2 && t < 40; t++) AppRunner.run(100);
        assertEquals("rows left", 2, list.getAdapter().getItemCount());
        Store store = new BinderSdkImpl().store();
        assertEquals("LOGGED_OUT", store.getString(store.findObject("removed_account", "user_id", "user-otto"), Store.SELF, "status"));

        shadowOf(accounts).clickMenuItem(1);                       // "EDIT"
        RecyclerView edit = listOf(accounts, R.id.recyclerview_edit_account_account_list, 2);
        Contacts.tap(row(edit, "kira@example.com").findViewById(R.id.btn_account_item_option));
        AppRunner.run(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        menu.performItemClick(null, 0, 0);                          // "Log Out"
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int t = 0; edit.getAdapter().getItemCount() > 1 && t < 40; t++) AppRunner.run(100);
        assertEquals("rows left", 1, edit.getAdapter().getItemCount());
        assertEquals("LOGGED_OUT", store.getString(store.findObject("removed_account", "user_id", "user-kira"), Store.SELF, "status"));
        assertEquals("user-erin", new BinderSdkImpl().getUserId());
    }

    /** Home -> the switcher -> the account's row: home again, as that account, its org in the header. */
    private static Activity switchTo(AppRunner app, Activity home, String login, String userId, String org, String previous) {
        RecyclerView list = listOf(AddAccountTest.openSwitcher(app, home), R.id.recyclerview_switch_account_account_list, 3);
        Contacts.tap(row(list, login));
        home = app.followTo(DashboardActivity.class, 10000);
        assertEquals(userId, new BinderSdkImpl().getUserId());
        assertHeader(home, org, previous);
        return home;
    }

    /** Closes the subscription as the stand-in does, once another thread (as the branding task's, through
     *  SessionManager2.getInstance) has reached the profile: it ran through, or waits for a lock this thread holds. */
    private static void profileReadMeanwhile(Call c) {
        Thread branding = new Thread(ProfileInteractorImpl::getInstance);
        branding.start();
        ThreadInfo info;
        while (branding.isAlive() && ((info = ManagementFactory.getThreadMXBean().getThreadInfo(branding.getId())) == null
                || info.getLockOwnerId() != Thread.currentThread().getId())) Thread.yield();
        c.sdk().removeDeviceToken(c.requestId());
        c.reply();
    }

    /** Home's header shows the org's name, not the previous account's. */
    private static void assertHeader(Activity home, String org, String previous) {
        TextView brand = home.findViewById(R.id.tv_brand_name);
        for (int t = 0; !(brand.isShown() && org.contentEquals(brand.getText())) && t < 40; t++) AppRunner.run(100);
        String shown = brand.isShown() ? brand.getText().toString() : "(hidden)";
        assertEquals("home's header", org, shown);
        assertTrue("not " + previous, !shown.contains(previous));
    }

    /** The switcher's (or its edit screen's) list, once it holds the rows. */
    private static RecyclerView listOf(Activity accounts, int id, int rows) {
        RecyclerView list = accounts.findViewById(id);
        for (int t = 0; (list == null || list.getAdapter() == null || list.getChildCount() < rows) && t < 40; t++) {
            AppRunner.run(100);
            list = accounts.findViewById(id);
        }
        assertEquals("accounts listed", rows, list.getAdapter().getItemCount());
        return list;
    }

    /** The row of the list whose subtitle shows the login. */
    private static View row(RecyclerView list, String login) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subtitle = list.getChildAt(i).findViewById(R.id.tv_account_item_subtitle);
            if (login.contentEquals(subtitle.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + login);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
