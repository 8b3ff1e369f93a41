package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.Accounts;
import contacts.ContactItem;
import contacts.PeopleListAdapter;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Home -> profile button -> Contacts -> "+" -> invite a colleague -> "Send invitation": the user types a new colleague's name and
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
        type(invite.findViewById(R.id.et_fn), "Eve");
        type(invite.findViewById(R.id.et_ln), "Moss");
        type(invite.findViewById(R.id.et_email), "eve@example.com");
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

    /** The invite screen the dropdown opened: the form itself, or the index (link, QR, "Send invitation") that opens it. */
    public static Activity openInviteForm(AppRunner app, Activity index) {
        if (index instanceof SendInvitationActivity) return index;
        Contacts.tap(index.findViewById(R.id.send_invitation_layout));
        Activity invite = app.follow(1, 3000);
        assertTrue("invite form, got " + invite, invite instanceof SendInvitationActivity);
        AppRunner.run(500);
        return invite;
    }

    /** The modal "Invitation sent" the form shows once the engine answered. */
    public static AlertDialog sentDialog() {
        android.app.Dialog d = null;
        for (int t = 0; !(d instanceof AlertDialog && d.isShowing()) && t < 50; t++) {
            AppRunner.run(100);
            d = ShadowDialog.getLatestDialog();
        }
        assertTrue("dialog shown: " + d, d instanceof AlertDialog && d.isShowing());
        assertTrue("Invitation sent: " + Views.text(d.getWindow().getDecorView()),
                Views.text(d.getWindow().getDecorView()).contains(d.getContext().getString(R.string.title_invitation_sent)));
        return (AlertDialog) d;
    }

    /** Types into a field a user can reach: shown and enabled. */
    public static void type(View field, String text) {
        assertTrue("field shown: " + field, field != null && field.isShown() && field.isEnabled());
        ((EditText) field).setText(text);
    }
}
