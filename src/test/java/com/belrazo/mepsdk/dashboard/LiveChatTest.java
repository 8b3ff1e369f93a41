package com.belrazo.mepsdk.dashboard;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Contacts.tap;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A client (Erin, the org's default role: the dashboard home) finds the org's live-chat channels on home
 * (seed.json: org-demo has live chat on, public boards and four channels), taps "1 more conversation" -> the
 * channel list -> "Sales" -> a live chat is created in that channel and opens; her message is held in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveChatTest {
    @Test
    public void clientStartsALiveChatFromHome() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "erin@example.com", "Erin1234");
        Activity home = app.followTo(DashboardActivity.class, 10000);
        assertTrue("client home, got " + home, home instanceof DashboardActivity);
        RecyclerView rows = home.findViewById(R.id.recyclerView_acd);
        for (int t = 0; !text(rows).contains("Technical Support") && t < 50; t++) AppRunner.run(100);
        app.save(home);
        assertTrue("home's channels: " + text(rows), text(rows).contains("Customer Care") && text(rows).contains("Technical Support"));
        assertEquals("1 more conversation", text(home.findViewById(R.id.tv_channel_more_count)).replace("|", ""));

        tap(home.findViewById(R.id.layout_channel_more));
        Activity channels = app.follow(1, 5000);
        RecyclerView list = channels.findViewById(R.id.recyclerView);
        for (int t = 0; list.getAdapter().getItemCount() < 4 && t < 50; t++) AppRunner.run(100);
        app.save(channels);
        assertEquals("all four channels", 4, list.getAdapter().getItemCount());
        tap(row(list, "Sales"));
        Activity chat = app.follow(1, 5000);
        assertTrue("live chat screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(1000);

        ((EditText) chat.findViewById(R.id.et_input)).setText("I need help with my account");
        tap(chat.findViewById(R.id.btn_send));
        String shown = "";
        for (int t = 0; !shown.contains("I need help with my account") && t < 30; t++, AppRunner.run(100)) {
            shown = text(chat.findViewById(R.id.chat_list));
        }
        app.save(chat);
        assertTrue("message row on screen: " + shown, shown.contains("I need help with my account"));
        String sent = null;
        for (String board : store.objectIds("board")) {
            if (store.getBoolean(board, Store.SELF, "is_acd") && store.getLong(board, Store.SELF, "routing_channel") == 5) {
                for (String id : Lists.ids(store, board, "comments")) sent = store.getString(board, id, "text");
            }
        }
        assertEquals("engine holds the message in a live chat of Sales", "I need help with my account", sent);
    }
}
