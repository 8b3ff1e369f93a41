package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepsdk.provision.InviteTest.openInviteForm;
import static com.belrazo.mepsdk.provision.InviteTest.sentDialog;
import static com.belrazo.mepsdk.provision.InviteTest.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A client: home -> profile button -> Contacts -> "+" -> Invite client -> Send invitation -> a new client's name
 *  and email -> Invite -> "Invitation sent" -> Skip: the form closes back to the contacts screen, and the engine holds the
 *  client as the demo user's pending relation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteClientTest {
    @Test
    public void invitedClientFromContactsClosesToTheContacts() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = Contacts.openContacts(app, home);
        Activity invite = openInviteForm(app, Contacts.invite(app, contacts, R.id.menu_invite_client));
        type(invite.findViewById(R.id.et_fn), "Gus");
        type(invite.findViewById(R.id.et_ln), "Hill");
        type(invite.findViewById(R.id.et_email), "gus@example.com");
        AppRunner.run(500);
        app.save(invite);
        Contacts.tap(invite.findViewById(R.id.menu_invite));
        AlertDialog sent = sentDialog();
        Contacts.tap(sent.getButton(DialogInterface.BUTTON_NEUTRAL));     // Skip
        for (int t = 0; !invite.isFinishing() && t < 30; t++) AppRunner.run(100);
        AppRunner.run(2000);
        assertTrue("invite form closed", invite.isFinishing());
        assertFalse("contacts still open", contacts.isFinishing());
        app.save(contacts);

        Store store = new BinderSdkImpl().store();
        String gus = Accounts.findUser(store, "gus@example.com", null);
        assertNotNull("engine holds the invited client", gus);
        boolean related = false;
        for (String id : Lists.ids(store, "user-demo", "relations")) {
            related |= gus.equals(store.getString("user-demo", id, "user_id"));
        }
        assertTrue("the client is the demo user's relation", related);
    }

}
