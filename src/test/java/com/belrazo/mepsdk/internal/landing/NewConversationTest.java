package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;

/** Job 19: from home, all conversations -> "+" -> New conversation -> pick Ann: the new conversation opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewConversationTest {
    @Test
    public void pickingAContactOpensANewConversationWithBothMembers() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);

        View fab = timeline.findViewById(R.id.fab_home);
        assertTrue(fab.isShown() && fab.isEnabled());
        fab.performClick();
        AppRunner.run(500);
        View newConversation = timeline.findViewById(R.id.layout_new_conversation);
        assertTrue("new conversation offered", newConversation.isShown() && newConversation.isEnabled());
        newConversation.performClick();
        Activity create = app.follow(1, 5000);
        assertTrue("contact picker, got " + create, create instanceof CreateChatActivity);
        AppRunner.run(2000);
        assertEquals("New conversation", com.belrazo.mepwl.Views.title(create.findViewById(R.id.toolbar)));

        View ann = withText(create.findViewById(R.id.contact_recycleview), "Ann Baker");
        assertTrue(((View) ann.getParent()).isShown() && ((View) ann.getParent()).isEnabled());
        ((View) ann.getParent()).performClick();
        Activity chat = app.follow(1, 5000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);
        app.save(chat);

        UserBinderVO opened = Parcels.unwrap(chat.getIntent().getParcelableExtra(UserBinderVO.NAME));
        String boardId = opened.toUserBinder().getBoardId();
        Store store = new BinderSdkImpl().store();
        List<String> members = new ArrayList<>();
        for (String id : Lists.ids(store, boardId, "users")) {
            members.add(store.getString(boardId, id, "user_id"));
        }
        assertTrue("a new conversation " + boardId, store.getBoolean(boardId, Store.SELF, "is_conversation"));
        assertEquals(Arrays.asList("user-demo", "user-ann"), members);
    }
}
