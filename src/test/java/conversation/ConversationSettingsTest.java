package conversation;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;
import static org.robolectric.Shadows.shadowOf;

/** All conversations -> long press "Demo Team" -> Settings -> Add members -> pick Ann and Carl -> Add;
 *  then long press Carl -> Remove -> Yes; back, and "General" renamed from its settings' header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationSettingsTest {
    private static void tap(View v) {
        assertTrue("on screen: " + v, v.isShown() && v.isEnabled());
        v.performClick();
    }

    private static View row(RecyclerView list, String name) {
        View row = withText(list, name);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The conversation list: long press the conversation -> its menu's "Settings": returns the settings screen. */
    private static Activity openSettings(AppRunner app, Activity timeline, String name) {
        View conversation = row(timeline.findViewById(R.id.timeline_binder_list), name);
        assertTrue(conversation.isShown() && conversation.isEnabled());
        conversation.performLongClick();
        AppRunner.run(500);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View item = menu.getChildAt(menu.getCount() - 1);
        assertTrue("Settings offered: " + Views.text(menu), Views.texts(item).contains("Settings") && item.isShown() && item.isEnabled());
        menu.performItemClick(item, menu.getCount() - 1, 0);
        Activity settings = app.follow(1, 5000);
        assertTrue("settings screen, got " + settings, settings instanceof OpenChatSetting.ChatSettingActivity);
        return settings;
    }

    @Test
    public void addedMembersAreListedAndOneIsRemoved() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity timeline = Conversations.openList(app, home);

        Activity settings = openSettings(app, timeline, "Demo Team");
        RecyclerView members = settings.findViewById(R.id.conversation_settings_members);
        TextView count = settings.findViewById(R.id.conversation_settings_member_count);
        for (int t = 0; !"1 member".equals(String.valueOf(count.getText())) && t < 40; t++) AppRunner.run(100);
        assertEquals(1, members.getAdapter().getItemCount());

        tap(settings.findViewById(R.id.layout_add_members));
        AppRunner.run(1000);
        View picker = ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("AddMemberFragment").getView();
        assertEquals("Add members", Views.title(picker.findViewById(R.id.toolbar)));
        for (int t = 0; withText(picker, "Carl Diaz") == null && t < 40; t++) AppRunner.run(100);
        tap(row(picker.findViewById(R.id.contact_recycleview), "Ann Baker"));
        AppRunner.run(300);
        tap(row(picker.findViewById(R.id.contact_recycleview), "Carl Diaz"));
        AppRunner.run(300);
        app.save(settings);
        String picked = Views.text(picker.findViewById(R.id.rv_added_members));
        assertTrue("picked strip: " + picked, picked.contains("Ann Baker") && picked.contains("Carl Diaz") && !picked.contains("Title"));
        TextView add = picker.findViewById(R.id.layout_add_members);
        assertEquals("Add", add.getText().toString());
        tap(add);
        for (int t = 0; !"3 members".equals(String.valueOf(count.getText())) && t < 40; t++) AppRunner.run(100);
        app.save(settings);

        assertEquals("3 members", count.getText().toString());
        assertTrue("Ann listed", withText(members, "Ann Baker") != null);

        View carl = row(members, "Carl Diaz");
        assertTrue(carl.isShown() && carl.isEnabled());
        assertTrue(carl.performLongClick());
        AppRunner.run(500);
        ListView options = Views.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        int at = -1;
        for (int i = 0; i < options.getChildCount(); i++) if (Views.texts(options.getChildAt(i)).contains("Remove")) at = i;
        assertTrue("Remove offered: " + Views.text(options), at >= 0 && options.getChildAt(at).isShown() && options.getChildAt(at).isEnabled());
        options.performItemClick(options.getChildAt(at), at, 0);
        AppRunner.run(500);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int t = 0; !"2 members".equals(String.valueOf(count.getText())) && t < 40; t++) AppRunner.run(100);
        app.save(settings);

        assertEquals("2 members", count.getText().toString());
        assertTrue("Carl no longer listed", withText(members, "Carl Diaz") == null);
        Store store = new BinderSdkImpl().store();
        List<String> users = new ArrayList<>();
        for (String id : Lists.ids(store, "board-demo-team", "users")) {
            users.add(store.getString("board-demo-team", id, "user_id"));
        }
        assertEquals(Arrays.asList("user-demo", "user-ann"), users);

        // the header's back arrow returns to the list; "General" is renamed from its header's rename button
        ImageView back = settings.findViewById(R.id.iv_conversation_settings_toolbar_back);
        assertNotNull("back shows an image", back.getDrawable());
        tap(back);
        AppRunner.run(1000);
        assertTrue("settings closed", settings.isFinishing());
        settings = openSettings(app, timeline, "General");
        ImageView edit = settings.findViewById(R.id.iv_conversation_settings_toolbar_edit);
        for (int t = 0; !edit.isShown() && t < 40; t++) AppRunner.run(100);
        app.save(settings);
        assertNotNull("rename shows an image", edit.getDrawable());
        tap(edit);
        AppRunner.run(500);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edit_dialog);
        assertTrue("name field on screen", name.isShown() && name.isEnabled());
        assertEquals("General", name.getText().toString());
        name.setText("General chat");
        tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        TextView title = settings.findViewById(R.id.conversation_settings_name);
        for (int t = 0; !"General chat".contentEquals(title.getText()) && t < 40; t++) AppRunner.run(100);
        app.save(settings);
        assertEquals("General chat", title.getText().toString());
        assertEquals("General chat", store.getString("board-general", Store.SELF, "name"));
    }
}
