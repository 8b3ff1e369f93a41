package conversation;

import android.app.Activity;
import android.os.Bundle;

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

import action.ActionDetailsFragment;
import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.FlowHandler;
import app.sdk.handlers.HomeHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;

/** Job 35: in a flow conversation (made from the org's template) whose third step is an approval, the user opens
 *  it from the conversation list, its Flow tab, and taps that step; the step's details open and show the approval. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowItemDetailTest {
    @Test
    public void tappedStepOpensItsDetails() {
        BinderSdkImpl demo = new BinderSdkImpl();
        demo.signIn("user-demo");
        ApiRequest use = new ApiRequest("USE_WORKFLOW_TEMPLATE");
        use.addArg("template_board_id", "board-tpl-onboarding");
        use.addArg("name", "Acme onboarding");
        String board = demo.createBinder(use, null).content.getString("board_id");
        ApiRequest txn = new ApiRequest("CREATE_TRANSACTION");
        txn.setObjectId(board);
        txn.putData("type", 10);
        txn.putData("title", "Contract sign-off");
        String txnId = demo.createBinder(txn, null).content.getString("transaction_id");
        ApiRequest token = new ApiRequest("CREATE_VIEW_TOKEN");
        token.setObjectId(board);
        String viewToken = demo.createBinder(token, null).content.getString("view_token");
        ApiRequest step = new ApiRequest("ADD_WORKFLOW_STEP");
        step.setObjectId(board);
        step.addArg("workflow_id", Lists.ids(demo.store(), board, FlowHandler.WORKFLOWS).get(0));
        step.addArg("type", 30);
        step.addArg("name", "Contract sign-off");
        step.addArg("order_number", "3");
        step.addArg("base_object", txnId);
        step.addArg("tmp_board_view_token", viewToken);
        assertTrue(demo.createBinder(step, null).isSuccess());
        demo.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity flow = Conversations.openChat(app, Conversations.openList(app, home), "Acme onboarding");
        Conversations.openTab(flow, "Flow");
        AppRunner.run(2000);
        app.save(flow);
        RecyclerView steps = flow.findViewById(R.id.recyclerview_workflow);
        assertEquals("steps shown", 3, steps.getAdapter().getItemCount());
        steps.scrollToPosition(2);
        AppRunner.run(500);
        Conversations.tap(steps.findViewHolderForAdapterPosition(2).itemView);
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);
        assertTrue("details of the step, got " + details, ((MXStackActivity) details).getSupportFragmentManager()
                .getFragments().get(0) instanceof ActionDetailsFragment);
        assertNotNull("shows the approval", withText(details.getWindow().getDecorView(), "Contract sign-off"));
    }
}
