package com.belrazo.binder.ui.action;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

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

/** Job 30 (form): in "Project Kickoff" the demo user adds an action from the content library (seed.json: "Sales Library"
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
        AppRunner.run(2000);
        ((RecyclerView) home.findViewById(R.id.recyclerView_projects)).getChildAt(0).performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        ((TabLayout) chat.findViewById(R.id.tabs)).getTabAt(2).select();
        AppRunner.run(1500);
        View add = chat.findViewById(R.id.btn_add_actions), page = add;
        add.performClick();
        AppRunner.run(1000);
        // the files tab holds an add_page_container too: take the actions tab's own, and give its sheet time on a loaded machine
        while (page.findViewById(R.id.add_page_container) == null) page = (View) page.getParent();
        RecyclerView sheet = null;
        for (int t = 0; sheet == null && t < 50; t++, AppRunner.run(100)) sheet = page.findViewById(R.id.add_page_container).findViewById(R.id.add_file_recyclerView);
        row(sheet, chat.getString(R.string.Library)).performClick();
        Activity library = app.follow(1, 3000);
        AppRunner.run(2000);
        row(library.findViewById(R.id.recyclerView), "Sales Library").performClick();
        Activity folder = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(folder);
        RecyclerView items = folder.findViewById(R.id.recyclerView);
        View template = row(items, "Expense Report");
        assertNotNull("the library lists the form: " + text(items), template);
        template.performClick();
        AppRunner.run(2000);
        Activity form = app.follow(1, 3000);
        assertTrue("new action, got " + form, form instanceof NewActionActivity);
        AppRunner.run(2000);
        app.save(form);
        assertEquals("Expense Report", ((EditText) form.findViewById(R.id.et_action_name)).getText().toString());

        shadowOf(form).clickMenuItem(R.id.menu_item_next);
        AppRunner.run(1000);
        app.save(form);
        RecyclerView slots = form.findViewById(R.id.action_assignees_role_list);
        slots.getChildAt(0).findViewById(R.id.layout_select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = app.launch(MXStackActivity.class, pick.intent);
        AppRunner.run(1000);
        RecyclerView members = picker.findViewById(R.id.recyclerView);
        layOut(members);
        View ann = withText(members, "Ann");
        assertNotNull("Ann is offered: " + text(members), ann);
        while (ann.getParent() != members) ann = (View) ann.getParent();
        ann.performClick();
        AppRunner.run(500);
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.run(500);
        shadowOf(form).clickMenuItem(831);
        AppRunner.run(1000);
        app.save(form);
        shadowOf(form).clickMenuItem(832);
        AppRunner.run(3000);

        Store store = new BinderSdkImpl().store();
        List<String> txns = Lists.ids(store, "board-project", ActionsHandler.TRANSACTIONS);
        assertEquals("transactions of the conversation: " + txns, 1, txns.size());
        assertEquals("Expense Report", store.getString("board-project", txns.get(0), "title"));
        String step = store.getList("board-project", txns.get(0), "steps").get(0);
        assertEquals("user-ann", store.getString("board-project", step, "assignee_user_id"));
        assertTrue("form closed", form.isFinishing());

        Bundle args = new Bundle();
        args.putString("binder_id", "board-project");
        DimenUtil.showFragmentInStackWithArgs(home, MXStackActivity.class, ActionsFragment.class, args);
        Activity actions = app.launch(MXStackActivity.class, shadowOf(home).getNextStartedActivity());
        AppRunner.run(2000);
        app.save(actions);
        RecyclerView list = actions.findViewById(R.id.recyclerview_actions);
        layOut(list);
        assertTrue("actions list shows: " + text(list), text(list).contains("Expense Report"));
    }
}
