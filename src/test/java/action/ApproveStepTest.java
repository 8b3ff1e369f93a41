package action;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ActionsHandler;
import app.signing.ApprovalDraft;
import app.signing.TransactionCreateData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.belrazo.mepwl.Views.withText;
import static com.belrazo.mepwl.Views.text;

/** Job 31: Ann asks Demo for an approval in "General"; from home Demo opens General, its Actions tab, the approval and
 *  taps Approve; the engine holds the step done and the screen shows it approved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApproveStepTest {
    @Test
    public void assigneeApprovesTheStep() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        TransactionCreateData data = new TransactionCreateData();
        data.type = 10;
        data.title = "Budget 2027";
        ApprovalDraft step = new ApprovalDraft();
        step.assignee = new Demo();
        step.orderNumber = 1;
        step.actions.add(new BinderTransaction.StepAction("Button1", "branding", "Approve", "", "Approved", true, true, false, "ACTION_TYPE_APPROVE"));
        step.actions.add(new BinderTransaction.StepAction("Button2", "default", "Decline", "", "Declined", true, false, false, "ACTION_TYPE_DECLINE"));
        data.steps.add(step);
        ApiRequest create = new ApiRequest("CREATE_TRANSACTION");
        create.setObjectId("board-general");
        create.putData("type", data.type);
        create.putData("title", data.title);
        create.putData("status", 10);
        create.putData("steps", data.getSteps());
        String txnId = ann.createBinder(create, null).content.getString("transaction_id");
        ann.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity list = Conversations.openChat(app, Conversations.openList(app, home), "General");
        Conversations.openTab(list, "Actions");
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
        assertNotNull("Approve offered: " + text(details.getWindow().getDecorView()) + " steps="
                + BinderTransaction.create("board-general", txnId).loadSteps().size() + " engine="
                + Lists.ids(new BinderSdkImpl().store(), "board-general", ActionsHandler.STEPS), approve);
        Conversations.tap(approve);
        AppRunner.run(1500);
        app.save(details);

        Store store = new BinderSdkImpl().store();
        String stepId = Lists.ids(store, "board-general", ActionsHandler.STEPS).get(0);
        assertEquals("engine: step done (" + approve.getClass().getSimpleName() + " enabled=" + approve.isEnabled() + ")",
                20L, store.getLong("board-general", stepId, "status"));
        assertEquals("engine: approval completed", 30L, store.getLong("board-general", txnId, "status"));
        assertNotNull("screen shows it approved", withText(details.getWindow().getDecorView(), "Approved"));
    }

    /** Demo as the approver (the engine reads the draft's assignee by its user id). */
    public static class Demo extends UserBase {
        @Override public String getUserId() { return "user-demo"; }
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
