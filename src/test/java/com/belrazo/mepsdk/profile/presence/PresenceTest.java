package com.belrazo.mepsdk.profile.presence;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home -> profile button -> my profile -> Availability, picks "Busy", goes back; the engine holds the
 *  status and the profile shows it. A status of one's own is added there (title, icon, text), picked, shown on the
 *  profile and checked on reopening. Then "Out of office": switched on and Done; the engine holds it. Reopened, the
 *  picked message is checked ("None", then "Default", then a message demo writes there); Erin, demo's client, sees
 *  demo's message on Demo's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceTest {
    @Test
    public void busyStatusIsShownOnTheProfile() {
        // what the library's startup provider does on a device: the app learns when it is in the foreground (log out)
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity profile = Contacts.openProfile(app, home);       // home -> profile button -> my profile
        Activity edit = open(app, profile, R.id.int_profile_availability_status_group);
        RecyclerView list = edit.findViewById(R.id.edit_presence_status_list);
        Contacts.tap(list.findViewHolderForAdapterPosition(1).itemView);   // "Busy"
        Store store = new BinderSdkImpl().store();
        for (int t = 0; store.getLong("user-demo", Store.SELF, "presence_status") != 200L && t < 50; t++) AppRunner.run(100);
        AppRunner.run(500);
        app.save(edit);
        assertEquals(200L, store.getLong("user-demo", Store.SELF, "presence_status"));
        edit.onBackPressed();
        TextView shown = profile.findViewById(R.id.int_profile_availability_status);
        for (int t = 0; !edit.getString(R.string.Presence_Busy).equals(shown.getText().toString()) && t < 50; t++) AppRunner.run(100);
        app.save(profile);
        assertEquals(edit.getString(R.string.Presence_Busy), shown.getText().toString());

        // A status of one's own: "Add a custom status" -> title, icon "Appear offline" and text -> Done; listed, picked;
        // the engine holds it, the profile shows it, and reopened it is checked.
        edit = open(app, profile, R.id.int_profile_availability_status_group);
        Contacts.tap(edit.findViewById(R.id.edit_presence_status_add));
        AppRunner.run(1000);
        Views.layOut(edit.getWindow().getDecorView());
        View toolbar = edit.findViewById(R.id.edit_presence_status_toolbar);
        assertEquals(edit.getString(R.string.New_Status), Views.title(toolbar));
        EditText statusTitle = edit.findViewById(R.id.edit_presence_status_title);
        EditText statusText = edit.findViewById(R.id.edit_presence_status_content);
        assertTrue(statusTitle.isShown() && statusTitle.isEnabled() && statusText.isShown() && statusText.isEnabled());
        statusTitle.setText("Workshop");
        statusText.setText("Back at 3 pm");
        Contacts.tap(edit.findViewById(R.id.edit_presence_status_icon_spinner));
        AppRunner.run(500);
        PopupWindow icons = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("icons shown", icons != null && icons.isShowing());
        ListView iconList = Views.find(icons.getContentView(), ListView.class);
        assertTrue(Views.text(iconList.getAdapter().getView(2, null, iconList)).contains(edit.getString(R.string.Presence_Invisible)));
        iconList.performItemClick(null, 2, 2);
        AppRunner.run(300);
        app.save(edit);
        done(app, edit, toolbar);
        Contacts.tap(Views.row(edit.findViewById(R.id.edit_presence_status_list), "Workshop"));
        for (int t = 0; store.getLong("user-demo", Store.SELF, "presence_status") != 300L && t < 50; t++) AppRunner.run(100);
        assertEquals(300L, store.getLong("user-demo", Store.SELF, "presence_status"));
        edit.onBackPressed();
        for (int t = 0; !"Workshop".equals(shown.getText().toString()) && t < 50; t++) AppRunner.run(100);
        assertEquals("Workshop", shown.getText().toString());
        edit = open(app, profile, R.id.int_profile_availability_status_group);
        View row = Views.row(edit.findViewById(R.id.edit_presence_status_list), "Workshop");
        assertNotNull("Workshop listed", row);
        assertTrue("Workshop checked", ((RadioButton) row.findViewById(R.id.presence_status_item_radio_button)).isChecked());
        edit.onBackPressed();

        // Out of office: switch it on and tap Done ("None" is picked); the engine holds the out-of-office status.
        Activity ooo = open(app, profile, R.id.int_profile_availability_ooo_group);
        Contacts.tap(ooo.findViewById(R.id.edit_ooo_status_switch));
        AppRunner.run(500);
        done(app, ooo, ooo.findViewById(R.id.edit_ooo_toolbar));
        assertEquals(400L, store.getLong("user-demo", Store.SELF, "presence_status"));
        // Reopened, the picked message is checked: "None", then "Default" picked and Done.
        ooo = open(app, profile, R.id.int_profile_availability_ooo_group);
        assertChecked(ooo, edit.getString(R.string.None));
        pick(ooo, edit.getString(R.string.Default));
        done(app, ooo, ooo.findViewById(R.id.edit_ooo_toolbar));
        ooo = open(app, profile, R.id.int_profile_availability_ooo_group);
        assertChecked(ooo, edit.getString(R.string.Default));

        // A message of one's own: "Add a message" -> title and text -> Done; picked on the list, Done; checked on reopening.
        Contacts.tap(ooo.findViewById(R.id.edit_ooo_msg_add));
        AppRunner.run(1000);
        EditText title = ooo.findViewById(R.id.edit_ooo_msg_title), content = ooo.findViewById(R.id.edit_ooo_msg_content);
        assertEquals(edit.getString(R.string.New_Message), Views.title(ooo.findViewById(R.id.edit_ooo_msg_toolbar)));
        assertTrue(title.isShown() && title.isEnabled() && content.isShown() && content.isEnabled());
        title.setText("Conference");
        content.setText("At a conference until Monday");
        app.save(ooo);
        done(app, ooo, ooo.findViewById(R.id.edit_ooo_msg_toolbar));
        pick(ooo, "Conference");
        done(app, ooo, ooo.findViewById(R.id.edit_ooo_toolbar));
        ooo = open(app, profile, R.id.int_profile_availability_ooo_group);
        assertChecked(ooo, "Conference");

        // Erin (demo's client) opens Demo's page: it shows demo's message.
        Activity page = Contacts.openPage(app, Contacts.logOutAndSignIn(app, home, "erin@example.com", "Erin1234",
                com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class), "Demo");
        TextView msg = page.findViewById(R.id.profile_detail_presence_msg);
        for (int t = 0; !msg.isShown() && t < 50; t++) AppRunner.run(100);
        app.save(page);
        assertTrue("message shown", msg.isShown());
        assertEquals("At a conference until Monday", msg.getText().toString());
    }

    /** The profile's "Status" row -> the status screen; "Out of office" -> the out-of-office screen; its list laid out. */
    private static Activity open(AppRunner app, Activity profile, int row) {
        Contacts.tap(profile.findViewById(row));
        Activity edit = app.follow(1, 3000);
        assertTrue("presence screen, got " + edit, edit instanceof EditPresenceActivity);
        AppRunner.run(1000);
        Views.layOut(edit.getWindow().getDecorView());
        app.save(edit);
        return edit;
    }

    /** Taps the toolbar's Done and waits for the screen it belongs to to close. */
    private static void done(AppRunner app, Activity screen, View toolbar) {
        View done = toolbar.findViewById(R.id.mi_done);
        Contacts.tap(done);
        for (int t = 0; !screen.isFinishing() && done.isShown() && t < 50; t++) AppRunner.run(100);
        AppRunner.run(500);
        if (!screen.isFinishing()) {
            Views.layOut(screen.getWindow().getDecorView());
            app.save(screen);
        }
    }

    private static void pick(Activity ooo, String title) {
        View row = Views.row(ooo.findViewById(R.id.edit_ooo_msg_list), title);
        assertNotNull(title + " listed", row);
        Contacts.tap(row);
        AppRunner.run(300);
    }

    private static void assertChecked(Activity ooo, String title) {
        View row = Views.row(ooo.findViewById(R.id.edit_ooo_msg_list), title);
        assertNotNull(title + " listed", row);
        assertTrue(title + " checked", ((RadioButton) row.findViewById(R.id.ooo_msg_radio_button)).isChecked());
    }
}
