package todo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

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

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;

/** On a to-do's details the user opens the step row's menu, "Reassign", picks Ann in the member picker and
 *  confirms; the engine holds Ann as the assignee (ASSIGN_TODO) and the step row shows her name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodoDetailTest {
    @Test
    public void todoIsAssignedToAnn() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the seeded "Plans": the user's conversation with Ann, holding the open to-do "Buy milk"
        String boardId = "board-plans";

        Activity list = Conversations.openChat(app, Conversations.openList(app, home), "Plans");
        Conversations.openTab(list, "Actions");
        RecyclerView rows = list.findViewById(R.id.recyclerview_actions);
        View row = withText(rows, "Buy milk");
        while (row.getParent() != rows) row = (View) row.getParent();
        Conversations.tap(row);
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);

        // the step row's menu: "Reassign"
        ViewGroup step = details.findViewById(R.id.step_container);
        Conversations.tap(step.findViewById(R.id.iv_right));
        AppRunner.run(300);
        PopupWindow popup = shadowOf(details.getApplication()).getLatestPopupWindow();
        assertTrue("reassign menu shown", popup != null && popup.isShowing());
        ListView items = list(popup.getContentView());
        assertEquals(details.getString(R.string.Reassign), String.valueOf(items.getAdapter().getItem(0)));
        items.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        Activity picker = app.launch(MXStackActivity.class, pick.intent);
        AppRunner.run(1000);
        app.save(picker);
        RecyclerView members = picker.findViewById(R.id.recyclerView);
        View annRow = withText(members, "Ann");
        assertNotNull("Ann is offered", annRow);
        while (annRow.getParent() != members) annRow = (View) annRow.getParent();
        Conversations.tap(annRow);
        AppRunner.run(500);
        Conversations.menu(picker, 6);
        AppRunner.run(500);
        assertTrue("picker closed", picker.isFinishing());
        shadowOf(details).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.run(2000);
        app.save(details);

        Store store = new BinderSdkImpl().store();
        String todoId = Lists.ids(store, boardId, ActionsHandler.TODOS).get(0);
        assertEquals("engine: assignee", "user-ann", store.getString(boardId, todoId, "assignee_user_id"));
        step = details.findViewById(R.id.step_container);
        assertNotNull("step row shows Ann", withText(step, "Ann"));
    }

    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView f = list(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
