package conversation;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.step.AddFlowStepTest;
import com.belrazo.binder.ui.flowlibrary.FlowTemplateTest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import action.ActionDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;

/** In a flow conversation the user made from the org's template and gave an approval as its
 *  third step, he taps that step on the Flow tab; the step's details open and show the approval. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowItemDetailTest {
    @Test
    public void tappedStepOpensItsDetails() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity flow = FlowTemplateTest.newFlow(app, home, "Acme onboarding");
        Conversations.openTab(flow, "Flow");
        AppRunner.run(1500);
        RecyclerView steps = flow.findViewById(R.id.recyclerview_workflow);
        AddFlowStepTest.addApproval(app, flow, steps, 1, "Contract sign-off");
        AppRunner.run(1000);
        app.save(flow);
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
