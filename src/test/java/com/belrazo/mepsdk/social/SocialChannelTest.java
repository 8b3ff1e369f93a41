package com.belrazo.mepsdk.social;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 57: all conversations -> "+" -> Invite client -> Send invitation -> a new client's name and email -> Next -> pick WeChat
 * -> Create: the engine holds the messenger connection (a conversation with the new client) and it opens.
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
        Contacts.tap(index.findViewById(R.id.send_invitation_layout));
        Activity invite = app.follow(1, 3000);
        ((EditText) invite.findViewById(R.id.et_fn)).setText("Finn");
        ((EditText) invite.findViewById(R.id.et_ln)).setText("Gray");
        ((EditText) invite.findViewById(R.id.et_email)).setText("finn@example.com");
        AppRunner.run(500);
        Contacts.tap(invite.findViewById(R.id.menu_next));          // checks the address first
        AppRunner.run(2000);
        Contacts.tap(invite.findViewById(R.id.menu_next));
        Activity social = app.follow(1, 3000);
        assertTrue("social channel screen, got " + social, social instanceof CreateSocialChannelActivity);
        AppRunner.run(2000);
        app.save(social);
        assertEquals("Confirm details", com.belrazo.mepwl.Views.title(social.findViewById(R.id.toolbar)));

        RecyclerView channels = social.findViewById(R.id.rv_channels);
        assertEquals("the app's own channel and WeChat", 2, channels.getAdapter().getItemCount());
        channels.scrollToPosition(1);
        AppRunner.run(300);
        View weChat = channels.findViewHolderForAdapterPosition(1).itemView;
        Contacts.tap(weChat);
        AppRunner.run(500);
        ((EditText) weChat.findViewById(R.id.et_email)).setText("finn@example.com");   // the address WeChat invites
        AppRunner.run(500);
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
    }
}
