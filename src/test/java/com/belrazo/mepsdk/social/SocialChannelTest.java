package com.belrazo.mepsdk.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;
import com.belrazo.mepsdk.provision.InviteTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.inbox.PendingInvitesTest;
import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * All conversations -> "+" -> Invite client -> Send invitation -> a new client's name and email -> Invite ->
 * "Invitation sent" -> Skip; back home -> profile button -> Updates: the new client's row -> Message -> the channel
 * screen -> pick WeChat -> Create: the engine holds the messenger connection (a conversation with the client) and it opens;
 * back on the account page, "Pending invitations" lists it, as the client has not joined yet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialChannelTest {
    @Test
    public void newClientIsConnectedThroughAMessenger() {
        // The seed: demo's role lets him invite clients; the org has a WeChat integration.
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);
        Contacts.tap(timeline.findViewById(R.id.fab_home));
        AppRunner.run(500);
        Contacts.tap(timeline.findViewById(R.id.layout_invite_client));
        Activity index = app.follow(1, 3000);
        AppRunner.run(1000);
        Activity invite = InviteTest.openInviteForm(app, index);
        InviteTest.type(invite.findViewById(R.id.et_fn), "Finn");
        InviteTest.type(invite.findViewById(R.id.et_ln), "Gray");
        InviteTest.type(invite.findViewById(R.id.et_email), "finn@example.com");
        AppRunner.run(500);
        app.save(invite);
        Contacts.tap(invite.findViewById(R.id.menu_invite));
        Contacts.tap(InviteTest.sentDialog().getButton(DialogInterface.BUTTON_NEUTRAL));     // Skip
        for (int t = 0; !invite.isFinishing() && t < 30; t++) AppRunner.run(100);
        assertTrue("invite form closed", invite.isFinishing());
        if (!index.isFinishing()) index.onBackPressed();                                  // Back to the list
        AppRunner.run(500);
        timeline.onBackPressed();                                                          // Back home
        AppRunner.run(1000);

        Activity account = Contacts.openAccount(app, home);
        Contacts.tap(account.findViewById(R.id.profile_updates_group));
        Activity updates = app.follow(1, 3000);
        View row = PendingInvitesTest.listed(updates, "Finn Gray");
        app.save(updates);
        assertEquals("Contact updates", Views.title(updates.findViewById(R.id.toolbar)));
        assertNotNull("Updates lists the new client", row);
        Contacts.tap(row.findViewById(R.id.new_client_button));
        Activity social = app.follow(1, 3000);
        assertTrue("social channel screen, got " + social, social instanceof CreateSocialChannelActivity);
        AppRunner.run(2000);
        app.save(social);
        assertEquals("Confirm details", com.belrazo.mepwl.Views.title(social.findViewById(R.id.toolbar)));

        RecyclerView channels = social.findViewById(R.id.rv_channels);
        View weChat = Views.row(channels, social.getString(R.string.social_wechat));
        assertNotNull("WeChat offered", weChat);
        Contacts.tap(weChat);
        AppRunner.run(500);
        app.save(social);
        Contacts.tap(social.findViewById(R.id.menu_item_create));
        AppRunner.run(3000);
        Activity chat = app.follow(1, 5000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);
        app.save(chat);

        String finn = Accounts.findUser(store, "finn@example.com", null);
        assertNotNull("engine holds the new client", finn);
        String connection = null;
        for (String board : store.objectIds("board")) {
            if (store.getLong(board, Store.SELF, "social_type") == 10) {
                connection = board;
            }
        }
        assertNotNull("engine holds the WeChat connection", connection);

        // Finn has not joined yet: account page -> "Pending invitations" lists the WeChat conversation with him.
        chat.onBackPressed();
        AppRunner.run(1000);
        if (!updates.isFinishing()) updates.onBackPressed();
        AppRunner.run(500);
        Activity invites = PendingInvitesTest.openPendingInvites(app, account);
        View invited = PendingInvitesTest.listed(invites, "Finn Gray");
        app.save(invites);
        assertNotNull("Pending invitations list the WeChat conversation: " + Views.texts(invites.findViewById(R.id.pending_conversation_recyclerView)), invited);
        assertTrue("Resend Invite offered", invited.findViewById(R.id.tv_resend).isShown() && invited.findViewById(R.id.tv_resend).isEnabled());
    }
}
