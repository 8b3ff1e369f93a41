package com.belrazo.binder.ui.flow.step;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.flowlibrary.FlowTemplateTest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import com.belrazo.binder.ui.common.MXStackActivity;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.FlowHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.withText;

/** The user makes a flow conversation from the org's template, long-presses its last step on the
 *  Flow tab, picks "Add step after", a to-do step, names it, previews and sends it: the form closes and the Flow tab shows
 *  the step; then after it an approval step, which the Flow tab shows too; "Edit content" renames each there at once;
 *  "Remove Step", confirmed, takes the to-do out again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddFlowStepTest {
    @Test
    public void stepsAreAddedAfterTheLastOne() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity flow = FlowTemplateTest.newFlow(app, home, "Acme onboarding");
        Conversations.openTab(flow, "Flow");
        AppRunner.run(1500);
        RecyclerView steps = flow.findViewById(R.id.recyclerview_workflow);
        assertEquals(2, steps.getAdapter().getItemCount());
        app.save(flow);

        // a to-do step after the last one
        Activity form = addStepAfter(app, flow, steps, 1, R.id.tv_step_type_todo);
        ((EditText) form.findViewById(R.id.et_action_name)).setText("Send welcome kit");
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);
        assertTrue("to-do form closed after Send", form.isFinishing());

        Store store = new BinderSdkImpl().store();
        String board = flowBoard(store);
        List<String> ids = Lists.ids(store, board, FlowHandler.STEPS);
        assertEquals("engine: steps " + ids, 3, ids.size());
        assertEquals(60L, store.getLong(board, ids.get(2), "type"));
        assertEquals("Send welcome kit", store.getString(board, ids.get(2), "name"));
        AppRunner.run(1000);
        assertEquals("flow shows 3 steps", 3, steps.getAdapter().getItemCount());
        steps.scrollToPosition(2);
        AppRunner.run(500);
        app.save(flow);
        assertNotNull("flow shows the to-do step: " + text(steps), withText(steps, "Send welcome kit"));

        // an approval step after it
        addApproval(app, flow, steps, 2, "Contract sign-off");
        ids = Lists.ids(store, board, FlowHandler.STEPS);
        assertEquals("engine: steps " + ids, 4, ids.size());
        assertNotNull("engine: the approval step has its transaction", store.get(board, ids.get(3), "base_object"));
        AppRunner.run(1000);
        assertEquals("flow shows 4 steps", 4, steps.getAdapter().getItemCount());
        steps.scrollToPosition(3);
        AppRunner.run(500);
        app.save(flow);
        assertNotNull("flow shows the approval step: " + text(steps), withText(steps, "Contract sign-off"));

        // "Edit content" of the approval, and of the to-do, renames it; the open Flow tab shows the new name at once
        editName(app, flow, steps, 3, "Contract approval");
        editName(app, flow, steps, 2, "Send starter kit");

        // "Remove Step" of the to-do, confirmed with Remove, takes it out of the engine and the Flow tab
        removeStep(app, flow, steps, 2);
        ids = Lists.ids(store, board, FlowHandler.STEPS);
        assertEquals("engine: steps " + ids, 3, ids.size());
        AppRunner.run(1000);
        app.save(flow);
        assertEquals("flow shows 3 steps", 3, steps.getAdapter().getItemCount());
        assertNull("flow no longer shows the to-do step: " + text(steps), withText(steps, "Send starter kit"));
    }

    /** Long-presses the step at this position and picks the shown, enabled menu item with this id. */
    private static void pickFromStepMenu(RecyclerView steps, int position, int itemId, String label) {
        steps.scrollToPosition(position);
        AppRunner.run(500);
        View row = steps.findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.isShown() && row.isEnabled() && row.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        assertTrue(label + " offered", item != null && item.isVisible() && item.isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** Long-presses the step at this position, picks "Remove Step" and confirms with Remove. */
    private static void removeStep(AppRunner app, Activity flow, RecyclerView steps, int position) {
        Dialog before = ShadowDialog.getLatestDialog();
        pickFromStepMenu(steps, position, 3, "Remove Step");
        AppRunner.run(500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue("Remove Step asks to confirm", confirm != before && confirm instanceof AlertDialog && confirm.isShowing());
        app.save(confirm);
        Conversations.tap(((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE));
        AppRunner.run(2000);
    }

    /** Long-presses the step at this position, picks "Edit content", renames it, previews and sends it: the Flow tab
     *  shows the new name. */
    private static void editName(AppRunner app, Activity flow, RecyclerView steps, int position, String newName) {
        pickFromStepMenu(steps, position, 1, "Edit content");
        Activity form = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(form);
        EditText name = form.findViewById(R.id.et_action_name);
        assertTrue("name on screen", name.isShown() && name.isEnabled());
        name.setText(newName);
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);
        assertTrue("edit form closed", form.isFinishing());
        AppRunner.run(1000);
        steps.scrollToPosition(position);
        AppRunner.run(500);
        app.save(flow);
        assertNotNull("flow shows the new name: " + text(steps), withText(steps, newName));
    }

    /** Long-presses the step at {@code after}, "Add step after" -> Approval -> Next -> "New approval" on the template page,
     *  names it, picks Ann as the approver, previews and sends it; the form closes. */
    public static void addApproval(AppRunner app, Activity flow, RecyclerView steps, int after, String title) {
        // the template page offers "New approval" and the library's templates
        Activity templates = addStepAfter(app, flow, steps, after, R.id.tv_step_type_approval);
        app.save(templates);
        assertEquals("Select template", com.belrazo.mepwl.Views.title(templates.findViewById(R.id.toolbar)));
        RecyclerView rows = templates.findViewById(R.id.recyclerView);
        String shown = text(rows);
        assertTrue("template page: " + shown, shown.contains("Sales Library"));
        assertFalse("template page shows no placeholders: " + shown, shown.contains("title") || shown.contains("Title"));
        Conversations.tap(rows.findViewHolderForAdapterPosition(0).itemView);
        Activity form = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(form);
        ((EditText) form.findViewById(R.id.et_action_name)).setText(title);
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        app.save(form);
        // the assignee slot opens the member picker: Ann (the conversation's viewer)
        Conversations.pickAssignee(app, form, 0, "Ann");
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        app.save(form);
        Conversations.menu(form, 832);
        AppRunner.run(3000);
        assertTrue("approval form closed after Send", form.isFinishing());
    }

    /** The flow's board in the engine (the only flow conversation). */
    private static String flowBoard(Store store) {
        for (String board : store.objectIds("board")) {
            if (store.getBoolean(board, Store.SELF, "is_workflow")) return board;
        }
        throw new AssertionError("no flow conversation");
    }

    /** Long-presses the step at this position, picks "Add step after", the step kind and Next: returns the step's form. */
    public static Activity addStepAfter(AppRunner app, Activity flow, RecyclerView steps, int position, int kind) {
        steps.scrollToPosition(position);
        AppRunner.run(500);
        View row = steps.findViewHolderForAdapterPosition(position).itemView;
        assertTrue("step shown and enabled", row.isShown() && row.isEnabled());
        assertTrue(row.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("step menu", menu);
        MenuItem add = menu.getMenu().findItem(2);
        assertTrue("Add step after offered", add != null && add.isVisible() && add.isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(add);
        Activity kinds = app.follow(1, 3000);
        AppRunner.run(500);
        app.save(kinds);
        Conversations.tap(kinds.findViewById(kind));
        Conversations.menu(kinds, R.id.menu_item_next);
        Activity form = app.follow(1, 3000);
        AppRunner.run(1000);
        return form;
    }
}
