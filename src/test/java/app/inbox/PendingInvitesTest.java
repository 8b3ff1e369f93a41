package app.inbox;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.provision.InviteTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Home -> profile button -> "Pending invitations": the list opens, its bar without the app's name (the screen's code
 *  names no title), its search collapsed to its icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingInvitesTest {
    /** The demo user invites a client from Contacts and starts a direct conversation with him, and another client and
     *  a group with her -> home -> profile button -> "Pending invitations": both conversations with clients who have not
     *  joined are listed, each with its Resend Invite, which sends the invitation again (Sent); the seeded conversation with Erin, a client who has joined, is not listed. */
    @Test
    public void conversationWithAClientWhoHasNotJoinedIsPending() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = Contacts.openContacts(app, home);
        Contacts.tap(inviteClient(app, contacts, "Dmitri", "Sorensen", "dmitri@example.com").getButton(DialogInterface.BUTTON_NEGATIVE));     // New direct conversation
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        chat.onBackPressed();
        AppRunner.run(500);
        Contacts.tap(inviteClient(app, contacts, "Yusra", "Haddad", "yusra@example.com").getButton(DialogInterface.BUTTON_POSITIVE));     // New group conversation
        Activity create = app.follow(1, 5000);
        AppRunner.run(1000);
        InviteTest.type(create.findViewById(com.belrazo.mepsdk.R.id.et_topic), "Haddad onboarding 2027");
        AppRunner.run(300);
        app.save(create);
        tap(create.findViewById(com.belrazo.mepsdk.R.id.menu_item_start));
        chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        chat.onBackPressed();
        AppRunner.run(500);
        contacts.onBackPressed();
        AppRunner.run(1000);

        Activity account = Contacts.openAccount(app, home);
        Activity invites = openPendingInvites(app, account);
        RecyclerView rows = invites.findViewById(R.id.pending_conversation_recyclerView);
        View row = listed(invites, "Dmitri Sorensen");
        app.save(invites);
        assertEquals("", Views.title(invites.findViewById(R.id.toolbar)));
        assertTrue("search collapsed to its icon", Views.find(invites.findViewById(R.id.toolbar), androidx.appcompat.widget.SearchView.class) == null);
        assertNotNull("the conversation with the invited client is listed: " + Views.texts(rows), row);
        assertNotNull("the group with the invited client is listed: " + Views.texts(rows), Views.row(rows, "Haddad onboarding 2027"));
        assertNull("a client who has joined is not listed", Views.row(rows, "Erin Hale"));
        for (View listed : new View[]{row, Views.row(rows, "Haddad onboarding 2027")}) {
            TextView resend = listed.findViewById(R.id.tv_resend);
            assertEquals(invites.getString(R.string.Resend_Invite), resend.getText().toString());
            tap(resend);
            for (int t = 0; resend.isEnabled() && t < 30; t++) AppRunner.run(100);
            app.save(invites);
            assertEquals(invites.getString(R.string.Sent), resend.getText().toString());
            assertFalse("sent once", resend.isEnabled());
        }
        assertTrue("when it was sent: " + Views.text(row), Views.text(row).contains(invites.getString(R.string.Last_invitation_sent_x, ""))
                && !Views.text(row).contains("1970"));
        tap(invites.findViewById(R.id.action_inbox_entry_search));
        AppRunner.run(500);
        assertTrue("search opens from its icon", Views.find(invites.findViewById(R.id.toolbar), androidx.appcompat.widget.SearchView.class).isShown());
    }

    /** The account page -> "Pending invitations". */
    public static Activity openPendingInvites(AppRunner app, Activity account) {
        tap(account.findViewById(R.id.profile_pending_invites_group));
        return app.follow(1, 3000);
    }

    /** The row of the pending invitations (or the contact updates, the same list) that shows {@code name}, once the list has come (null when none does). */
    public static View listed(Activity invites, String name) {
        RecyclerView rows = invites.findViewById(R.id.pending_conversation_recyclerView);
        View row = null;
        for (int t = 0; row == null && t < 30; t++) {
            AppRunner.run(100);
            row = rows.getAdapter() == null ? null : Views.row(rows, name);
        }
        return row;
    }

    /** Contacts -> "+" -> Invite client -> the form: the client's name and email -> Invite; the dialog that offers a conversation with him. */
    private static AlertDialog inviteClient(AppRunner app, Activity contacts, String first, String last, String email) {
        Activity invite = InviteTest.openInviteForm(app, Contacts.invite(app, contacts, com.belrazo.mepsdk.R.id.menu_invite_client));
        InviteTest.type(invite.findViewById(com.belrazo.mepsdk.R.id.et_fn), first);
        InviteTest.type(invite.findViewById(com.belrazo.mepsdk.R.id.et_ln), last);
        InviteTest.type(invite.findViewById(com.belrazo.mepsdk.R.id.et_email), email);
        AppRunner.run(500);
        Contacts.tap(invite.findViewById(com.belrazo.mepsdk.R.id.menu_invite));
        return InviteTest.sentDialog();
    }

    private static void tap(View v) {
        assertTrue("on screen: " + v, v != null && v.isShown() && v.isEnabled());
        v.performClick();
    }
}
