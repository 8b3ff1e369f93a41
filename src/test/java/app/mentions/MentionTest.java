package app.mentions;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;

/** In "General", type "@", pick Ann from the mention picker, send; the engine holds the mention. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MentionTest {
    @Test
    public void pickedMemberIsMentionedInTheSentMessage() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "General");

        AutoCompleteTextView input = chat.findViewById(R.id.et_input);
        input.requestFocus();
        input.setText("Hi ");
        input.setSelection(input.length());
        input.getText().insert(input.getSelectionEnd(), "@");
        // the picker's list is filtered on a worker thread: wait for it (longer on a loaded machine)
        for (int t = 0; !input.isPopupShowing() && t < 50; t++) AppRunner.run(100);
        ListAdapter picker = input.getAdapter();
        int ann = -1;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < picker.getCount(); i++) {
            View v = picker.getView(i, null, new ListView(chat));
            names.add(String.valueOf(((TextView) v).getText()));
            if (names.get(i).startsWith("Ann")) {
                ann = i;
            }
        }
        assertTrue("picker lists Ann: " + names + ", shown " + input.isPopupShowing() + " at " + input.getSelectionEnd() + " token " + (input.getWindowToken() != null), ann >= 0 && input.isPopupShowing());
        ListPopupWindow popup = ReflectionHelpers.getField(input, "mPopup");
        popup.performItemClick(ann);
        AppRunner.run(500);
        String text = input.getText().toString();
        assertTrue("text " + text, text.startsWith("Hi @Ann"));
        View send = chat.findViewById(R.id.btn_send);
        assertTrue(send.isShown() && send.isEnabled());
        send.performClick();
        AppRunner.run(3000);
        app.save(chat);

        ListView list = chat.findViewById(R.id.chat_list);
        assertTrue("message row on screen", withText(list, text.trim()) != null);
        Store store = new BinderSdkImpl().store();
        List<Object> mentioned = new ArrayList<>();
        for (String id : Lists.ids(store, "board-general", "comments")) {
            if (text.trim().equals(store.getString("board-general", id, "text"))) {
                mentioned.add(store.get("board-general", id, "mentioned_user_ids"));
            }
        }
        assertEquals("[[user-ann]]", String.valueOf(mentioned));
        assertEquals(1, Lists.ids(store, "user-ann", "mentionmes").size());
    }
}
