package com.belrazo.binder.ui.action;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;

/** From home the user opens "General", its Actions tab, "+ Add" -> To do, types a title, goes
 *  Next, Next, Send; the to-do is created in the conversation, the form closes, and the open Actions tab lists it.
 *  A new to-do's "Add details" shows its options, also after the screen turns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTodoTest {
    @Test
    public void newTodoIsCreatedInTheConversation() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "General");
        Conversations.addAction(chat, chat.getString(R.string.To_Do_));
        Activity form = app.follow(1, 3000);
        assertTrue("new to-do form, got " + form, form instanceof NewActionActivity);
        ((EditText) form.findViewById(R.id.et_action_name)).setText("Buy milk");
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);

        String board = "board-general";
        List<String> todos = Lists.ids(new BinderSdkImpl().store(), board, ActionsHandler.TODOS);
        assertEquals("to-dos of the conversation: " + todos, 1, todos.size());
        assertEquals("Buy milk", new BinderSdkImpl().store().getString(board, todos.get(0), "name"));
        assertTrue("form closed", form.isFinishing());

        // the Actions tab, still open, lists it
        RecyclerView rows = chat.findViewById(R.id.recyclerview_actions);
        for (int t = 0; !text(rows).contains("Buy milk") && t < 30; t++) AppRunner.run(100);
        app.save(chat);
        assertTrue("actions tab shows: " + text(rows) + " rows=" + rows.getAdapter().getItemCount() + " shown=" + rows.isShown()
                + " empty view: " + text(chat.findViewById(R.id.layout_empty)), text(rows).contains("Buy milk"));
        // the list's sections: "Your turn" and "Pending" headers, an empty one saying what will appear there
        String listed = text(rows);
        assertTrue("sections: " + listed, listed.contains(chat.getString(R.string.Your_Turn) + "|") && listed.contains(chat.getString(R.string.Pending) + "|"));
        assertTrue("empty section worded: " + listed, listed.contains(chat.getString(R.string.All_documents_waiting_for_you_to_take_action_will_appear_here))
                || listed.contains(chat.getString(R.string.All_documents_waiting_for_others_to_take_action_will_appear_here)));

        // a new to-do's "Add details" shows who may edit and complete it, also once the screen turns (is recreated)
        ActivityController<NewActionActivity> turned = Robolectric.buildActivity(NewActionActivity.class, form.getIntent()).setup();
        AppRunner.run(1000);
        ScheduleMeetTest.tap(turned.get().findViewById(R.id.additional_options));
        AppRunner.run(1000);
        ScheduleMeetTest.tap(Views.withText(turned.get().getWindow().getDecorView(), chat.getString(R.string.Completable_by_Assignee_Only)));
        turned.recreate();
        AppRunner.run(1000);
        app.save(turned.get());
        RadioButton assignee = turned.get().findViewById(R.id.radio_btn_todo_complete_control_assignee);
        assertTrue("options shown after the turn", assignee != null && assignee.isShown() && assignee.isChecked());
    }
}
