package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.CreateProjectFragment;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;

/** From home, all conversations -> "+" -> New conversation; "New group conversation" shows the group screen alone
 *  and its close button returns to the picker; pick Ann: the new conversation opens. */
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

        // "New group conversation": the group screen covers the picker, then its close button brings the picker back
        Conversations.tap(withText(create.findViewById(R.id.create_project_layout), create.getString(R.string.New_group_conversation)));
        AppRunner.run(1000);
        app.save(create);
        View group = ((FragmentActivity) create).getSupportFragmentManager().findFragmentByTag(CreateProjectFragment.FRAGMENT_CLASS_NAME).getView();
        View topic = group.findViewById(R.id.et_topic);
        assertTrue("topic field on screen", topic.isShown() && topic.isEnabled());
        assertTrue("add members on screen", withText(group, "Add members") != null);
        assertTrue("the group screen hides the picker under it", group.getBackground() != null
                && group.getBackground().getOpacity() == PixelFormat.OPAQUE && group.getHeight() == ((View) group.getParent()).getHeight());
        Toolbar bar = create.findViewById(R.id.toolbar);
        assertTrue("only Create offered", bar.getMenu().size() == 1 && !bar.getMenu().findItem(R.id.menu_item_start).isEnabled());
        ((android.widget.EditText) topic).setText("Launch team");
        AppRunner.run(300);
        assertTrue("Create enabled by a topic", bar.getMenu().findItem(R.id.menu_item_start).isEnabled());
        Conversations.tap(Views.find(bar, ImageButton.class));
        AppRunner.run(1000);
        assertTrue("group screen closed", ((FragmentActivity) create).getSupportFragmentManager().findFragmentByTag(CreateProjectFragment.FRAGMENT_CLASS_NAME) == null);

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
