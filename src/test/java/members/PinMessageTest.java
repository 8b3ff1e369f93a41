package members;

import android.app.Activity;
import android.widget.ListView;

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

/** Job 18: in "General", send a message, open it, Pin; the conversation's pinned list (settings) shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinMessageTest {
    @Test
    public void pinnedMessageIsListedAndHeldByTheEngine() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);
        Activity chat = Conversations.openChat(app, timeline, "General");
        Activity detail = Conversations.sendAndOpen(app, chat, "Pin me");
        Toolbar toolbar = detail.findViewById(R.id.toolbar_flow_detail);
        assertTrue("Pin offered", toolbar.getMenu().findItem(1026) != null);
        toolbar.getMenu().performIdentifierAction(1026, 0);
        AppRunner.run(2000);
        detail.finish();
        chat.finish();
        AppRunner.run(1000);

        RecyclerView conversations = timeline.findViewById(R.id.timeline_binder_list);
        row(conversations, "General").performLongClick();
        AppRunner.run(500);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(menu.getCount() - 1), menu.getCount() - 1, 0);
        Activity settings = app.follow(1, 5000);
        AppRunner.run(2000);
        settings.findViewById(R.id.conversation_settings_pin_group).performClick();
        Activity pins = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(pins);

        RecyclerView pinned = pins.findViewById(R.id.pin_recyclerview);
        assertEquals(1, pinned.getAdapter().getItemCount());
        assertTrue("pinned row shows the message", texts(pinned).contains("Pin me"));
        Store store = new BinderSdkImpl().store();
        List<String> held = new ArrayList<>();
        for (String id : Lists.ids(store, "board-general", "pins")) {
            held.add(store.getString("board-general", store.getString("board-general", id, "base_object"), "text"));
        }
        assertEquals("[Pin me]", held.toString());
    }
}
