package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;
import static com.belrazo.mepwl.Views.row;

/** A conversation with Ann -> long press it -> Settings -> Duplicate -> name "Team Copy" -> Create: the copy (with Ann) opens and is listed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuplicateConversationTest {
    private static void tap(View v) {
        assertTrue("on screen: " + v, v.isShown() && v.isEnabled());
        v.performClick();
    }

    @Test
    public void duplicatedConversationOpensAndIsListed() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);
        // A 1:1 conversation with Ann (the settings offer Duplicate for direct conversations).
        tap(timeline.findViewById(R.id.fab_home));
        AppRunner.run(500);
        tap(timeline.findViewById(R.id.layout_new_conversation));
        Activity create = app.follow(1, 5000);
        AppRunner.run(2000);
        tap((View) withText(create.findViewById(R.id.contact_recycleview), "Ann Baker").getParent());
        app.follow(1, 5000).finish();
        AppRunner.run(2000);
        RecyclerView list = timeline.findViewById(R.id.timeline_binder_list);
        int before = list.getAdapter().getItemCount();

        assertTrue(row(list, "Ann Baker").isShown());
        row(list, "Ann Baker").performLongClick();
        AppRunner.run(500);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(menu.getCount() - 1), menu.getCount() - 1, 0);
        Activity settings = app.follow(1, 5000);
        AppRunner.run(3000);
        View duplicate = settings.findViewById(R.id.conversation_settings_duplicate);
        tap(duplicate);
        Activity copy = app.follow(1, 5000);
        assertTrue("duplicate screen, got " + copy, copy instanceof DuplicateConversationActivity);
        AppRunner.run(2000);
        // The screen is turned (recreated) before the name is typed.
        ActivityController<DuplicateConversationActivity> turned =
                Robolectric.buildActivity(DuplicateConversationActivity.class, copy.getIntent()).setup();
        copy.finish();
        AppRunner.run(1000);
        turned.recreate();
        copy = turned.get();
        app.screens.add(copy);
        AppRunner.run(2000);
        ((EditText) copy.findViewById(R.id.et_input)).setText("Team Copy");
        AppRunner.run(500);
        app.save(copy);
        Toolbar toolbar = copy.findViewById(R.id.toolbar);
        assertTrue("Create offered", toolbar.isShown() && toolbar.getMenu().findItem(R.id.tv_next).isVisible() && toolbar.getMenu().findItem(R.id.tv_next).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.tv_next, 0);
        AppRunner.run(3000);
        Activity chat = app.follow(1, 5000);
        assertTrue("the copy opens, got " + chat, chat instanceof OpenChat.ChatActivity);
        assertTrue("duplicate screen closed", copy.isFinishing());
        AppRunner.run(2000);
        app.save(chat);

        Store store = new BinderSdkImpl().store();
        String board = store.findObject("board", "name", "Team Copy");
        assertTrue("engine holds the copy", board != null);
        assertEquals(board, ((UserBinderVO) Parcels.unwrap(chat.getIntent().getParcelableExtra(UserBinderVO.NAME))).toUserBinder().getBoardId());
        List<String> users = new ArrayList<>();
        for (String id : Lists.ids(store, board, "users")) {
            users.add(store.getString(board, id, "user_id"));
        }
        assertEquals("[user-demo, user-ann]", String.valueOf(users));
        chat.finish();
        settings.finish();
        AppRunner.run(2000);
        assertEquals("the copy is listed", before + 1, list.getAdapter().getItemCount());
    }
}
