package com.belrazo.binder.ui.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;
import static com.belrazo.mepwl.Views.text;

/** In a conversation the user starts a new file request (action 33), types a title, picks Ann as the
 *  uploader and Carl as the file reviewer, previews and sends it; the engine holds it (type 30) with Ann's upload step and
 *  Carl's review step, and the actions list shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateFileRequestTest {
    @Test
    public void fileRequestIsCreatedInTheConversation() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the seeded "Plans": the user's conversation with Ann and Carl (the owner is not offered as an assignee)
        String boardId = "board-plans";

        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "Plans");
        Conversations.addAction(chat, chat.getString(R.string.File_Request));
        Activity form = app.follow(1, 3000);
        assertTrue("new action form, got " + form, form instanceof NewActionActivity);
        ((EditText) form.findViewById(R.id.et_action_name)).setText("Signed lease");
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        app.save(form);
        // the uploader slot opens the member picker
        Conversations.pickAssignee(app, form, 0, "Ann");
        Conversations.pickAssignee(app, form, 1, "Carl");
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);

        Store store = new BinderSdkImpl().store();
        List<String> txns = Lists.ids(store, boardId, ActionsHandler.TRANSACTIONS);
        assertEquals("transactions of the conversation: " + txns, 1, txns.size());
        assertEquals("Signed lease", store.getString(boardId, txns.get(0), "title"));
        assertEquals(30L, store.getLong(boardId, txns.get(0), "type"));
        List<String> steps = Lists.ids(store, boardId, ActionsHandler.STEPS);
        List<String> who = new java.util.ArrayList<>();
        for (String st : steps) who.add(store.getString(boardId, st, "assignee_user_id"));
        assertEquals("upload and review steps", java.util.Arrays.asList("user-ann", "user-carl"), who);
        assertTrue("form closed", form.isFinishing());

        // the Actions tab, still open, lists it
        RecyclerView list = chat.findViewById(R.id.recyclerview_actions);
        for (int t = 0; !text(list).contains("Signed lease") && t < 30; t++) AppRunner.run(100);
        app.save(chat);
        String shown = text(list);
        assertTrue("actions list shows: " + shown, shown.contains("Signed lease"));
    }
}
