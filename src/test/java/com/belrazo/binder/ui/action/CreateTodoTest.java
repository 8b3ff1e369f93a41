package com.belrazo.binder.ui.action;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.actions.ActionsFragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.callback.Callback;
import app.callback.UserBinderInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: in a conversation the user opens "New to-do", types a title, goes Next, Next, Send; the to-do is
 *  created in the conversation, the form closes, and the conversation's actions list shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTodoTest {
    @Test
    public void newTodoIsCreatedInTheConversation() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        UserBinder[] conv = new UserBinder[1];
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, new Callback<UserBinder>() {
            @Override public void onCompleted(UserBinder b) { conv[0] = b; }
            @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        });
        AppRunner.run(1000);
        assertNotNull("conversation made", conv[0]);
        String boardId = conv[0].getBinderId();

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
        AppRunner.run(2000);
        app.save(list);
        RecyclerView rows = list.findViewById(R.id.recyclerview_actions);
        StringBuilder texts = new StringBuilder();
        collect(rows, texts);
        assertTrue("actions list shows: " + texts, texts.indexOf("Buy milk") >= 0);
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
