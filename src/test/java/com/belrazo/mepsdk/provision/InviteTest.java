package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepwl.AppRunner;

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
import static org.robolectric.Shadows.shadowOf;

/** Job 43: on the contacts screen the user taps "+", then "Send invitation", types a new colleague's name and
 *  email and taps Invite; the engine holds the new org member and the contacts list shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteTest {
    @Test
    public void invitedColleagueJoinsTheContacts() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = app.launch(ContactsActivity.class, ContactsActivity.createIntent(home));
        View plus = contacts.findViewById(R.id.menu_contacts_plus);
        assertNotNull("contacts toolbar shows +", plus);
        plus.performClick();
        Activity index = app.follow(1, 3000);                      // invite screen: link, QR, "Send invitation"
        index.findViewById(R.id.send_invitation_layout).performClick();
        Activity invite = app.follow(1, 3000);
        assertTrue("invite form, got " + invite, invite instanceof SendInvitationActivity);
        ((EditText) invite.findViewById(R.id.et_fn)).setText("Eve");
        ((EditText) invite.findViewById(R.id.et_ln)).setText("Moss");
        ((EditText) invite.findViewById(R.id.et_email)).setText("eve@example.com");
        AppRunner.run(500);
        app.save(invite);
        shadowOf(invite).clickMenuItem(R.id.menu_invite);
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
