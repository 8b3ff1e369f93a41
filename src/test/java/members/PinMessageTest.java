package members;

import android.app.Activity;
import android.view.View;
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

/** In "General", send a message, open it, Pin; the conversation's pinned list (settings) shows it. */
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
        assertTrue("Pin offered", toolbar.isShown() && toolbar.getMenu().findItem(1026).isVisible() && toolbar.getMenu().findItem(1026).isEnabled());
        toolbar.getMenu().performIdentifierAction(1026, 0);
        AppRunner.run(2000);
        detail.finish();
        chat.finish();
        AppRunner.run(1000);

        RecyclerView conversations = timeline.findViewById(R.id.timeline_binder_list);
        View general = row(conversations, "General");
        assertTrue(general.isShown());
        general.performLongClick();
        AppRunner.run(500);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(menu.getChildAt(menu.getCount() - 1).isShown());
        menu.performItemClick(menu.getChildAt(menu.getCount() - 1), menu.getCount() - 1, 0);
        Activity settings = app.follow(1, 5000);
        AppRunner.run(2000);
        View pinned = settings.findViewById(R.id.conversation_settings_pin_group);
        assertTrue(pinned.isShown() && pinned.isEnabled());
        pinned.performClick();
        Activity pins = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(pins);

        assertEquals("Pinned", String.valueOf(((Toolbar) pins.findViewById(R.id.toolbar)).getTitle()));
        RecyclerView list = pins.findViewById(R.id.pin_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue("pinned row shows the message", texts(list).contains("Pin me"));
        Store store = new BinderSdkImpl().store();
        List<String> held = new ArrayList<>();
        for (String id : Lists.ids(store, "board-general", "pins")) {
            held.add(store.getString("board-general", store.getString("board-general", id, "base_object"), "text"));
        }
        assertEquals("[Pin me]", held.toString());
    }
}
