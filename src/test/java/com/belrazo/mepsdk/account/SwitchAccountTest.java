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

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: with three accounts signed in, switch back to the first by tapping its row, log out
 * another with a long press on its row in the switcher, and the third on the switcher's edit
 * screen: each row goes and the engine holds each signed out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchAccountTest {
    @Test
    public void switchBackThenLogOutTheOther() {
        AppRunner app = new AppRunner();
        Activity dana = AddAccountTest.addAccount(app, app.signInAsDemo(), "acme.localhost", "dana@example.com", "Dana1234");
        Activity bea = AddAccountTest.addAccount(app, dana, "beta.localhost", "bea@example.com", "Bea12345");
        Activity accounts = AddAccountTest.openSwitcher(app, bea);
        AppRunner.run(1000);
        RecyclerView list = accounts.findViewById(R.id.recyclerview_switch_account_account_list);
        assertEquals("accounts listed", 3, list.getAdapter().getItemCount());
        Contacts.tap(row(list, "demo@example.com"));
        Activity home = app.follow(2, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals("user-demo", new BinderSdkImpl().getUserId());
        AppRunner.run(1000);
        TextView brand = home.findViewById(R.id.tv_brand_name);
        assertEquals("home's header", "Demo Org", brand.isShown() ? brand.getText().toString() : "(hidden)");

        accounts = AddAccountTest.openSwitcher(app, home);
        AppRunner.run(1000);
        list = accounts.findViewById(R.id.recyclerview_switch_account_account_list);
        row(list, "bea@example.com").performLongClick();           // the switcher's own menu
        AppRunner.run(500);
        ListView rowMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rowMenu.performItemClick(rowMenu.getChildAt(0), 0, 0);     // "Log Out"
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(2000);
        assertEquals("rows left", 2, list.getAdapter().getItemCount());
        Store store = new BinderSdkImpl().store();
        String beaAccount = store.findObject("removed_account", "user_id", "user-bea");
        assertEquals("LOGGED_OUT", store.getString(beaAccount, Store.SELF, "status"));

        shadowOf(accounts).clickMenuItem(1);                       // "EDIT"
        AppRunner.run(1000);
        RecyclerView edit = accounts.findViewById(R.id.recyclerview_edit_account_account_list);
        Contacts.tap(row(edit, "dana@example.com").findViewById(R.id.btn_account_item_option));
        AppRunner.run(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        menu.performItemClick(null, 0, 0);                          // "Log Out"
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(2000);
        assertEquals("rows left", 1, edit.getAdapter().getItemCount());
        String danaAccount = store.findObject("removed_account", "user_id", "user-dana");
        assertEquals("LOGGED_OUT", store.getString(danaAccount, Store.SELF, "status"));
        assertEquals("user-demo", new BinderSdkImpl().getUserId());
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
