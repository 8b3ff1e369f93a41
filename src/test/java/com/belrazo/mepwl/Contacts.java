package com.belrazo.mepwl;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import contacts.ContactItem;
import contacts.PeopleListAdapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps that the people jobs share: home's profile button -> the account page -> own profile / contacts ->
 *  a contact's page. Each tap is on a view that is shown and enabled. */
public final class Contacts {
    private Contacts() {
    }

    /** Taps the view as a user can: only when it is on screen and enabled. */
    public static void tap(View v) {
        assertTrue("shown: " + v, v != null && v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }

    /** Home (or a client's account tab) -> the account page (contacts, own profile, log out). */
    public static Activity openAccount(AppRunner app, Activity home) {
        AppRunner.run(1000);
        tap(home.findViewById(R.id.btn_profile));
        Activity account = app.follow(1, 3000);
        AppRunner.run(500);
        return account;
    }

    /** Back to home (the back key on each screen still open over it), the account page's Log Out, confirmed; the welcome
     *  screen's Log In -> signs in as another user of the demo org; returns that user's home, a screen of the class
     *  {@code homeScreen} (the test sets up the startup provider, so that the app learns it is in the foreground). */
    public static Activity logOutAndSignIn(AppRunner app, Activity home, String email, String password, Class<? extends Activity> homeScreen) {
        for (int i = app.screens.size() - 1; app.screens.get(i) != home; i--) {
            if (!app.screens.get(i).isFinishing()) {
                app.screens.get(i).onBackPressed();
                AppRunner.run(300);
            }
        }
        Activity account = openAccount(app, home);
        tap(account.findViewById(R.id.profile_logout));
        AppRunner.run(300);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Activity welcome = app.followTo(com.belrazo.mepwl.onboarding.OnBoardingActivity.class, 5000);
        tap(welcome.findViewById(R.id.btn_login));
        AppRunner.signIn(app.follow(1, 3000), email, password);
        return app.followTo(homeScreen, 10000);
    }

    /** The account page's header -> the user's own profile. */
    public static Activity openProfile(AppRunner app, Activity home) {
        Activity account = openAccount(app, home);
        tap(account.findViewById(R.id.profile_abstract_group));
        Activity profile = app.follow(1, 3000);
        AppRunner.run(1000);
        return profile;
    }

    /** The account page's "Contacts" row -> the contacts screen, once its list is filled. */
    public static Activity openContacts(AppRunner app, Activity home) {
        Activity account = openAccount(app, home);
        tap(account.findViewById(R.id.profile_contacts_group));
        Activity contacts = app.follow(1, 3000);
        RecyclerView list = contacts.findViewById(R.id.contact_recycleview);
        for (int t = 0; (list.getAdapter() == null || ((PeopleListAdapter) list.getAdapter()).getDisplayItems().size() < 2) && t < 80; t++) AppRunner.run(100);
        return contacts;
    }

    /** Contacts "+" -> the dropdown's item (invite a colleague / a client) -> the invite screen. */
    public static Activity invite(AppRunner app, Activity contacts, int itemId) {
        tap(contacts.findViewById(R.id.menu_contacts_plus));
        AppRunner.run(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("dropdown shown", popup != null && popup.isShowing());
        ListView menu = Views.find(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        Activity index = app.follow(1, 3000);
        AppRunner.run(1000);
        return index;
    }

    /** Opens the contacts screen and taps the contact with this first name; returns the contact's page. */
    public static Activity openPage(AppRunner app, Activity home, String firstName) {
        Activity contacts = openContacts(app, home);
        RecyclerView list = contacts.findViewById(R.id.contact_recycleview);
        List<?> items = ((PeopleListAdapter) list.getAdapter()).getDisplayItems();
        int row = -1;
        for (int i = 0; i < items.size(); i++) {
            if (firstName.equals(((UserBase) ((ContactItem<?>) items.get(i)).getEntity()).getFirstName())) row = i;
        }
        assertTrue(firstName + " listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(300);
        tap(list.findViewHolderForAdapterPosition(row).itemView);
        return app.follow(1, 3000);
    }
}
