package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import contacts.ContactItem;
import contacts.PeopleListAdapter;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 43: home -> profile button -> Contacts -> "+" -> invite a colleague -> "Send invitation": the user types a new colleague's name and
 *  email and taps Invite; the engine holds the new org member and the contacts list shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteTest {
    @Test
    public void invitedColleagueJoinsTheContacts() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = Contacts.openContacts(app, home);          // home -> profile button -> Contacts
        Activity index = Contacts.invite(app, contacts, R.id.menu_invite_internal);   // link, QR, "Send invitation"
        Contacts.tap(index.findViewById(R.id.send_invitation_layout));
        Activity invite = app.follow(1, 3000);
        assertTrue("invite form, got " + invite, invite instanceof SendInvitationActivity);
        ((EditText) invite.findViewById(R.id.et_fn)).setText("Eve");
        ((EditText) invite.findViewById(R.id.et_ln)).setText("Moss");
        ((EditText) invite.findViewById(R.id.et_email)).setText("eve@example.com");
        AppRunner.run(500);
        app.save(invite);
        org.junit.Assert.assertEquals("Send invitation", com.belrazo.mepwl.Views.title(invite.findViewById(R.id.toolbar)));
        Contacts.tap(invite.findViewById(R.id.menu_invite));
        AppRunner.run(1000);
        for (int t = 0; !(invite.isFinishing() && index.isFinishing()) && t < 50; t++) AppRunner.run(100);
        app.save(invite);

        Store store = new BinderSdkImpl().store();
        String eve = Accounts.findUser(store, "eve@example.com", null);
        assertNotNull("engine holds the invited user", eve);
        String org = store.getString("user-demo", Store.SELF, "org_id");
        assertTrue("invited user is an org member", store.getList(org, Store.SELF, "members").contains(eve));
        assertTrue("invite screens closed", invite.isFinishing() && index.isFinishing());

        RecyclerView list = contacts.findViewById(R.id.contact_recycleview);
        StringBuilder shown = new StringBuilder();
        for (int t = 0; shown.indexOf("Eve Moss") < 0 && t < 50; t++) {
            AppRunner.run(100);
            shown.setLength(0);
            for (ContactItem<?> item : ((PeopleListAdapter) list.getAdapter()).getDisplayItems()) {
                UserBase u = (UserBase) item.getEntity();
                shown.append(u.getFirstName()).append(' ').append(u.getLastName()).append('|');
            }
        }
        app.save(contacts);
        assertTrue("contacts show: " + shown, shown.indexOf("Eve Moss") >= 0);
    }
}
