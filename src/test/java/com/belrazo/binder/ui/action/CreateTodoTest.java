package com.belrazo.binder.ui.action;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.actions.ActionsFragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.text;

/** Job 28: in a conversation the user opens "New to-do", types a title, goes Next, Next, Send; the to-do is
 *  created in the conversation, the form closes, and the conversation's actions list shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTodoTest {
    @Test
    public void newTodoIsCreatedInTheConversation() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        UserBinder conversation = Conversations.create("Plans");
        String boardId = conversation.getBinderId();

        // the intent the conversation's "New to-do" action (34) starts
        Activity form = app.launch(NewActionActivity.class, NewActionActivity.Companion.createTransactionIntent(home, boardId, 200));
        ((EditText) form.findViewById(R.id.et_action_name)).setText("Buy milk");
        shadowOf(form).clickMenuItem(R.id.menu_item_next);
        AppRunner.run(1000);
        shadowOf(form).clickMenuItem(831);
        AppRunner.run(1000);
        app.save(form);
        shadowOf(form).clickMenuItem(832);
        AppRunner.run(3000);

        List<String> todos = Lists.ids(new BinderSdkImpl().store(), boardId, ActionsHandler.TODOS);
        assertEquals("to-dos of the conversation: " + todos, 1, todos.size());
        assertEquals("Buy milk", new BinderSdkImpl().store().getString(boardId, todos.get(0), "name"));
        assertTrue("form closed", form.isFinishing());

        // the conversation's actions list shows it
        android.os.Bundle args = new android.os.Bundle();
        args.putString("binder_id", boardId);
        DimenUtil.showFragmentInStackWithArgs(home, MXStackActivity.class, ActionsFragment.class, args);
        Activity list = app.launch(MXStackActivity.class, shadowOf(home).getNextStartedActivity());
        RecyclerView rows = list.findViewById(R.id.recyclerview_actions);
        for (int t = 0; !text(rows).contains("Buy milk") && t < 50; t++) AppRunner.run(100);
        app.save(list);
        String shown = text(rows);
        assertTrue("actions list shows: " + shown, shown.contains("Buy milk"));
    }
}
