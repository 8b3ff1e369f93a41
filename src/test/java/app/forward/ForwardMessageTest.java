package app.forward;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.texts;
import static com.belrazo.mepwl.Views.row;

/** A message of "General" -> Copy to (General itself not offered) -> "Project Kickoff" -> OK (the picker closes); that chat shows it, the engine holds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForwardMessageTest {
    @Test
    public void forwardedMessageShowsInTheOtherConversation() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);
        Activity chat = Conversations.openChat(app, timeline, "General");
        Activity detail = Conversations.sendAndOpen(app, chat, "Forward me");
        Toolbar toolbar = detail.findViewById(R.id.toolbar_flow_detail);
        assertTrue("Copy to offered", toolbar.isShown() && toolbar.getMenu().findItem(1004).isVisible() && toolbar.getMenu().findItem(1004).isEnabled());
        toolbar.getMenu().performIdentifierAction(1004, 0);
        Activity forward = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(forward);
        assertEquals("Select conversation", com.belrazo.mepwl.Views.title(forward.findViewById(R.id.toolbar_select_binder)));
        ListView targets = forward.findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (texts(targets.getChildAt(i)).contains("Project Kickoff")) {
                at = i;
            }
        }
        assertTrue("Project Kickoff offered in " + texts(targets), at >= 0);
        assertTrue("the source conversation is not offered: " + texts(targets), !texts(targets).contains("General"));
        assertTrue(targets.getChildAt(at).isShown() && targets.getChildAt(at).isEnabled());
        targets.performItemClick(targets.getChildAt(at), at + targets.getFirstVisiblePosition(), 0);
        AppRunner.run(1000);
        View ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isShown() && ok.isEnabled());
        ok.performClick();
        AppRunner.run(3000);
        assertTrue("the picker closes after OK", forward.isFinishing());
        detail.finish();
        chat.finish();
        AppRunner.run(1000);

        RecyclerView conversations = timeline.findViewById(R.id.timeline_binder_list);
        View project = row(conversations, "Project Kickoff");
        assertTrue(project.isShown() && project.isEnabled());
        project.performClick();
        Activity other = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(other);
        assertTrue("chat shows it", texts(other.findViewById(R.id.chat_list)).contains("Forward me"));
        Store store = new BinderSdkImpl().store();
        List<String> held = new ArrayList<>();
        for (String id : Lists.ids(store, "board-project", "comments")) {
            held.add(store.getString("board-project", id, "text"));
        }
        assertTrue("engine holds it: " + held, held.contains("Forward me"));
    }
}
