package sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.texts;

/** Text shared from another app goes to the conversation the user picks and is sent there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareIntoChatTest {
    @Test
    public void sharedTextIsSentToThePickedConversation() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        // another app shares an empty text: nothing to pick a conversation for, the share screen closes
        Intent empty = new Intent(Intent.ACTION_SEND);
        empty.setType("text/plain");
        empty.putExtra(Intent.EXTRA_TEXT, "");
        ResolveInfo emptyTarget = home.getPackageManager().resolveActivity(empty, 0);
        Activity blank = app.launch(Class.forName(emptyTarget.activityInfo.name).asSubclass(Activity.class), empty);
        for (int t = 0; t < 20 && !blank.isFinishing(); t++) AppRunner.run(100);
        assertTrue("the share screen of an empty text closes", blank.isFinishing());

        // another app shares a text; the system resolves the share to this app
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "Minutes of the call");
        ResolveInfo target = home.getPackageManager().resolveActivity(send, 0);
        assertNotNull("no activity takes the share", target);
        Activity scheme = app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), send);
        Activity picker = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(picker);

        // pick "Project Kickoff" in the conversation list
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        assertNotNull("conversation list on the picker " + picker, list);
        ListAdapter adapter = list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof UserBinder && "board-project".equals(((UserBinder) item).getBinderId())) row = i;
        }
        assertTrue("Project Kickoff listed among " + adapter.getCount(), row >= 0);
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).isShown());
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, adapter.getItemId(row));
        AppRunner.run(500);
        // the picker's result goes back to the activity that asked for it
        ShadowActivity picked = shadowOf(picker);
        assertTrue("picker closed", picker.isFinishing());
        shadowOf(scheme).receiveResult(picker.getIntent(), picked.getResultCode(), picked.getResultIntent());
        Activity chat = app.follow(1, 5000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);

        EditText input = chat.findViewById(R.id.et_input);
        assertEquals("Minutes of the call", input.getText().toString());
        com.belrazo.mepwl.Conversations.tap(chat.findViewById(R.id.btn_send));
        AppRunner.run(3000);
        app.save(chat);

        assertTrue("message row on screen", texts(chat.findViewById(R.id.chat_list)).contains("Minutes of the call"));
        Store store = new BinderSdkImpl().store();
        List<String> sent = new ArrayList<>();
        for (String id : Lists.ids(store, "board-project", "comments")) {
            sent.add(store.getString("board-project", id, "text"));
        }
        assertTrue("engine holds " + sent, sent.contains("Minutes of the call"));
    }
}
