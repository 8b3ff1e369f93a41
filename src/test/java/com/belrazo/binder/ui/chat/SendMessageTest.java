package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.texts;

/** From home, open the "General" conversation (seed.json): its title bar names it; send a text message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessageTest {
    @Test
    public void typedMessageIsSentShownInTheChatAndHeldByTheEngine() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        View row = Views.row(home.findViewById(R.id.recyclerView_conversations), "General");
        assertTrue(row.isShown() && row.isEnabled());
        row.performClick();
        Activity chat = app.follow(1, 5000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);
        // the title bar names the conversation that is open
        String title = String.valueOf(((AppCompatActivity) chat).getSupportActionBar().getTitle());
        assertTrue("title " + title + " of " + texts(row), texts(row).contains(title));

        ListView list = chat.findViewById(R.id.chat_list);
        int before = list.getAdapter().getCount();
        EditText input = chat.findViewById(R.id.et_input);
        assertTrue(input.isShown() && input.isEnabled());
        input.setText("Hello team");
        View send = chat.findViewById(R.id.btn_send);
        assertTrue(send.isShown() && send.isEnabled());
        send.performClick();
        AppRunner.run(3000);
        app.save(chat);

        assertEquals(before + 1, list.getAdapter().getCount());
        assertTrue("message row on screen", texts(list).contains("Hello team"));
        // the chat fills the screen below the tabs; its first row names the creator and the day it began
        assertTrue("chat height " + list.getHeight(), list.getHeight() > chat.getWindow().getDecorView().getHeight() / 2);
        assertTrue(text(list), text(list).contains("started by Demo User") && !text(list).contains("1970"));
        Store store = new BinderSdkImpl().store();
        List<String> sent = new ArrayList<>();
        for (String board : store.objectIds("board")) {
            for (String id : Lists.ids(store, board, "comments")) {
                sent.add(store.getString(board, id, "text"));
            }
        }
        assertTrue("engine holds " + sent, sent.contains("Hello team"));
    }
}
