package action;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import static com.belrazo.mepwl.Views.text;

/** Carl signs in, asks Demo for an approval in "Budget Review", his conversation with Demo (Actions -> Approval, Demo as the approver), and logs out;
 *  Demo signs in, opens Budget Review from home, its Actions tab, the approval, and taps Approve; the engine holds the step
 *  done and the screen shows it approved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApproveStepTest {
    @Test
    public void assigneeApprovesTheStep() {
        // what the library's startup provider does on a device: the app learns when it is in the foreground (log out)
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "carl@example.com", "Carl1234");
        Activity home = app.followTo(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class, 10000);
        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "Budget Review");
        Conversations.addAction(chat, chat.getString(R.string.Approval));
        Activity form = app.follow(1, 3000);
        ((EditText) form.findViewById(R.id.et_action_name)).setText("Budget 2027");
        Conversations.menu(form, R.id.menu_item_next);
        AppRunner.run(1000);
        Conversations.pickAssignee(app, form, 0, "Demo");
        Conversations.menu(form, 831);
        AppRunner.run(1000);
        Conversations.menu(form, 832);
        AppRunner.run(3000);
        assertTrue("form closed", form.isFinishing());
        // Carl logs out (Account -> Log Out); the welcome screen's Log In -> Demo signs in
        home = Contacts.logOutAndSignIn(app, home, "demo@example.com", "Demo1234", com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class);

        Activity list = Conversations.openChat(app, Conversations.openList(app, home), "Budget Review");
        Conversations.openTab(list, "Actions");
        app.save(list);
        RecyclerView rows = list.findViewById(R.id.recyclerview_actions);
        View row = withText(rows, "Budget 2027");
        assertNotNull("row of the approval", row);
        while (row.getParent() != rows) row = (View) row.getParent();
        Conversations.tap(row);
        AppRunner.run(1000);
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);
        View approve = findButton(details.getWindow().getDecorView(), "Approve");
        assertNotNull("Approve offered: " + text(details.getWindow().getDecorView()), approve);
        Conversations.tap(approve);
        AppRunner.run(1500);
        app.save(details);

        Store store = new BinderSdkImpl().store();
        String txnId = Lists.ids(store, "board-budget", ActionsHandler.TRANSACTIONS).get(0);
        String stepId = Lists.ids(store, "board-budget", ActionsHandler.STEPS).get(0);
        assertEquals("engine: step done", 20L, store.getLong("board-budget", stepId, "status"));
        assertEquals("engine: approval completed", 30L, store.getLong("board-budget", txnId, "status"));
        assertNotNull("screen shows it approved", withText(details.getWindow().getDecorView(), "Approved"));
    }

    private static View findButton(View v, String text) {
        if (v instanceof android.widget.Button && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findButton(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
