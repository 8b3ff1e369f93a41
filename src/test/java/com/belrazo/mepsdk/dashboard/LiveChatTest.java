package com.belrazo.mepsdk.dashboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 56: a client opens the org's live-chat channel list (what the home's channel card opens), taps "Customer
 * Care" -> a live-chat conversation is created in that channel and opens; her message is held in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveChatTest {
    @Test
    public void clientStartsALiveChatInARoutingChannelAndSendsAMessage() {
        Store store = new BinderSdkImpl().store();
        // The org allows live chat.
        store.set("org-demo", Store.SELF, "group_caps", "{\"enable_acd\": true}");
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(2000);

        DimenUtil.startFragment(home, BinderNavigator.getActivityClass(8), AcdChannelListFragment.class.getName(),
                null, AcdChannelListFragment.TAG);
        Activity channels = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(channels);
        RecyclerView list = channels.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue("rows: " + texts(list), texts(list).contains("Customer Care"));
        list.getChildAt(0).performClick();
        AppRunner.run(2000);
        Activity chat = app.follow(1, 5000);
        assertTrue("live chat screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);

        ((EditText) chat.findViewById(R.id.et_input)).setText("I need help with my account");
        com.belrazo.mepwl.Conversations.tap(chat.findViewById(R.id.btn_send));
        AppRunner.run(3000);
        app.save(chat);
        assertTrue("message row on screen", texts(chat.findViewById(R.id.chat_list)).contains("I need help with my account"));
        String liveChat = null;
        for (String board : store.objectIds("board")) {
            if (store.getBoolean(board, Store.SELF, "is_acd") && store.getLong(board, Store.SELF, "routing_channel") == 2) {
                liveChat = board;
            }
        }
        assertTrue("engine holds a live chat in the channel", liveChat != null);
        String sent = null;
        for (String id : Lists.ids(store, liveChat, "comments")) {
            sent = store.getString(liveChat, id, "text");
        }
        assertEquals("I need help with my account", sent);
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
