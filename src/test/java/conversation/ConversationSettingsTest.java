package conversation;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;

/** Job 20: all conversations -> long press "Demo Team" -> Settings -> Add members -> pick Ann -> Add. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationSettingsTest {
    @Test
    public void addedMemberIsListedAndHeldByTheEngine() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);

        RecyclerView list = timeline.findViewById(R.id.timeline_binder_list);
        View row = withText(list, "Demo Team");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        AppRunner.run(500);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(withText(menu, "Settings") != null);
        menu.performItemClick(menu.getChildAt(menu.getCount() - 1), menu.getCount() - 1, 0);
        Activity settings = app.follow(1, 5000);
        assertTrue("settings screen, got " + settings, settings instanceof OpenChatSetting.ChatSettingActivity);
        AppRunner.run(3000);
        RecyclerView members = settings.findViewById(R.id.conversation_settings_members);
        assertEquals(1, members.getAdapter().getItemCount());

        settings.findViewById(R.id.layout_add_members).performClick();
        AppRunner.run(3000);
        View picker = ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("AddMemberFragment").getView();
        View ann = withText(picker.findViewById(R.id.contact_recycleview), "Ann Baker");
        ((View) ann.getParent()).performClick();
        AppRunner.run(1000);
        TextView add = picker.findViewById(R.id.layout_add_members);
        assertEquals("Add", add.getText().toString());
        add.performClick();
        AppRunner.run(3000);
        app.save(settings);

        assertEquals("2 members", ((TextView) settings.findViewById(R.id.conversation_settings_member_count)).getText().toString());
        assertTrue("Ann listed", withText(members, "Ann Baker") != null);
        assertEquals("Ann Baker", ((TextView) settings.findViewById(R.id.conversation_settings_name)).getText().toString());
        Store store = new BinderSdkImpl().store();
        List<String> users = new ArrayList<>();
        for (String id : Lists.ids(store, "board-demo-team", "users")) {
            users.add(store.getString("board-demo-team", id, "user_id"));
        }
        assertEquals(Arrays.asList("user-demo", "user-ann"), users);
    }
}
