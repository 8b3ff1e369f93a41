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

import java.util.Collections;
import java.util.List;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ActionsHandler;

import static com.belrazo.mepwl.Views.layOut;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Form: in "Project Kickoff" the demo user adds an action from the content library (seed.json: "Sales Library"
 *  holds the form template "Expense Report", one step): Actions tab -> Add -> Library -> Sales Library -> the form; the new-action screen opens with the
 *  template's title, the user picks Ann for its step, previews and sends; the conversation holds the copy (COPY_TRANSACTION)
 *  and its actions list shows the form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateFormTest {
    @Test
    public void formFromTheLibraryIsAddedToTheConversation() {
        // ann takes part in the conversation
        BinderSdkImpl demo = new BinderSdkImpl();
        demo.signIn("user-demo");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setObjectId("board-project");
        invite.addParam("user_ids", Collections.singletonList("user-ann"));
        assertTrue(demo.createBinder(invite, null).isSuccess());
        demo.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        RecyclerView projects = home.findViewById(R.id.recyclerView_projects);
        for (int t = 0; row(projects, "Project Kickoff") == null && t < 40; t++) AppRunner.run(250);
        Conversations.tap(row(projects, "Project Kickoff"));
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        Conversations.addAction(chat, chat.getString(R.string.Library));
        Activity library = app.follow(1, 3000);
        AppRunner.run(2000);
        Conversations.tap(row(library.findViewById(R.id.recyclerView), "Sales Library"));
        Activity folder = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(folder);
        RecyclerView items = folder.findViewById(R.id.recyclerView);
        View template = row(items, "Expense Report");
        assertNotNull("the library lists the form: " + text(items), template);
        Conversations.tap(template);
        AppRunner.run(2000);
        Activity form = app.follow(1, 3000);
        assertTrue("new action, got " + form, form instanceof NewActionActivity);
        AppRunner.run(2000);
        app.save(form);
        assertEquals("Expense Report", com.belrazo.mepwl.Views.title(form.findViewById(R.id.toolbar)));
        assertEquals("Expense Report", ((EditText) form.findViewById(R.id.et_action_name)).getText().toString());

        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        app.save(form);
        Conversations.pickAssignee(app, form, 0, "Ann");
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);

        Store store = new BinderSdkImpl().store();
        List<String> txns = Lists.ids(store, "board-project", ActionsHandler.TRANSACTIONS);
        assertEquals("transactions of the conversation: " + txns, 1, txns.size());
        assertEquals("Expense Report", store.getString("board-project", txns.get(0), "title"));
        String step = store.getList("board-project", txns.get(0), "steps").get(0);
        assertEquals("user-ann", store.getString("board-project", step, "assignee_user_id"));
        assertTrue("form closed", form.isFinishing());

        RecyclerView list = chat.findViewById(R.id.recyclerview_actions);
        for (int t = 0; !text(list).contains("Expense Report") && t < 30; t++) AppRunner.run(100);
        app.save(chat);
        assertTrue("actions list shows: " + text(list), text(list).contains("Expense Report"));
    }
}
