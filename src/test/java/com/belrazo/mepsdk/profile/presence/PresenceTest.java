package com.belrazo.mepsdk.profile.presence;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 46: home -> profile button -> my profile -> Availability, picks "Busy", goes back; the engine holds the
 *  status and the profile shows it. Then "Out of office": switched on and Done; the engine holds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceTest {
    @Test
    public void busyStatusIsShownOnTheProfile() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity profile = Contacts.openProfile(app, home);       // home -> profile button -> my profile
        Contacts.tap(profile.findViewById(R.id.int_profile_availability_status_group));
        Activity edit = app.follow(1, 3000);
        assertTrue("presence screen, got " + edit, edit instanceof EditPresenceActivity);
        RecyclerView list = edit.findViewById(R.id.edit_presence_status_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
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

        // Out of office: switch it on and tap Done; the engine holds the out-of-office status.
        Contacts.tap(profile.findViewById(R.id.int_profile_availability_ooo_group));
        Activity ooo = app.follow(1, 3000);
        AppRunner.run(500);
        Contacts.tap(ooo.findViewById(R.id.edit_ooo_status_switch));
        AppRunner.run(500);
        app.save(ooo);
        Contacts.tap(ooo.findViewById(R.id.mi_done));
        for (int t = 0; store.getLong("user-demo", Store.SELF, "presence_status") != 400L && t < 50; t++) AppRunner.run(100);
        assertEquals(400L, store.getLong("user-demo", Store.SELF, "presence_status"));
    }
}
