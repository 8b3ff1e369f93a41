package com.belrazo.binder.ui.flow.step;

import android.app.Activity;
import android.view.View;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.FlowHandler;
import app.sdk.handlers.HomeHandler;
import conversation.WorkflowFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;

/** Job 34: in a flow conversation made from the org's template, the owner long-presses the last step, picks
 *  (an approval) and picks "Add step after", chooses a to-do step and fills it in; the engine holds the fourth step (with its to-do) and the
 *  flow's step list shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddFlowStepTest {
    @Test
    public void stepIsAddedAfterTheLastOne() {
        BinderSdkImpl demo = new BinderSdkImpl();
        demo.signIn("user-demo");
        ApiRequest use = new ApiRequest("USE_WORKFLOW_TEMPLATE");
        use.addArg("template_board_id", "board-tpl-onboarding");
        use.addArg("name", "Acme onboarding");
        String board = demo.createBinder(use, null).content.getString("board_id");
        // a third step: an approval (as the flow's "Add step after" makes it: transaction + temporary board token)
        ApiRequest txn = new ApiRequest("CREATE_TRANSACTION");
        txn.setObjectId(board);
        txn.putData("type", 10);
        txn.putData("title", "Contract sign-off");
        String txnId = demo.createBinder(txn, null).content.getString("transaction_id");
        ApiRequest token = new ApiRequest("CREATE_VIEW_TOKEN");
        token.setObjectId(board);
        ApiRequest step = new ApiRequest("ADD_WORKFLOW_STEP");
        step.setObjectId(board);
        step.addArg("workflow_id", Lists.ids(demo.store(), board, FlowHandler.WORKFLOWS).get(0));
        step.addArg("type", 40);
        step.addArg("name", "Contract sign-off");
        step.addArg("order_number", "3");
        step.addArg("base_object", txnId);
        step.addArg("tmp_board_view_token", demo.createBinder(token, null).content.getString("view_token"));
        assertTrue(demo.createBinder(step, null).isSuccess());
        demo.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity flow = Conversations.openChat(app, Conversations.openList(app, home), "Acme onboarding");
        Conversations.openTab(flow, "Flow");
        AppRunner.run(2000);
        RecyclerView steps = flow.findViewById(R.id.recyclerview_workflow);
        assertEquals(3, steps.getAdapter().getItemCount());
        // a step of the template (no base object yet): its menu opens, without "Edit content"
        View first = steps.findViewHolderForAdapterPosition(0).itemView;
        assertTrue("first step shown and enabled", first.isShown() && first.isEnabled());
        assertTrue(first.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue("template step's menu", menu == null || menu.getMenu().findItem(1) == null);
        steps.scrollToPosition(2);
        AppRunner.run(500);
        assertTrue(steps.findViewHolderForAdapterPosition(2).itemView.isShown() && steps.findViewHolderForAdapterPosition(2).itemView.isEnabled());
        steps.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("step menu", menu);
        assertTrue("Add step after offered", menu.getMenu().findItem(2).isVisible() && menu.getMenu().findItem(2).isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        Activity kinds = app.follow(1, 3000);
        AppRunner.run(500);
        app.save(kinds);
        Conversations.tap(kinds.findViewById(R.id.tv_step_type_todo));
        Conversations.menu(kinds, R.id.menu_item_next);
        Activity form = app.follow(1, 3000);
        AppRunner.run(1000);
        ((EditText) form.findViewById(R.id.et_action_name)).setText("Send welcome kit");
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);
        app.save(form);

        Store store = demo.store();
        List<String> ids = Lists.ids(store, board, FlowHandler.STEPS);
        assertEquals("engine: steps " + ids, 4, ids.size());
        String added = ids.get(3);
        assertEquals(60L, store.getLong(board, added, "type"));
        assertEquals("Send welcome kit", store.getString(board, added, "name"));
        AppRunner.run(1000);
        app.save(flow);
        assertEquals("flow shows 4 steps", 4, steps.getAdapter().getItemCount());
        steps.scrollToPosition(3);
        AppRunner.run(500);
        assertNotNull("flow shows the new step", withText(steps, "Send welcome kit"));
    }
}
