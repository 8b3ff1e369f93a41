package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.texts;

/** Files: in a conversation, Add -> Files -> the system picker returns a file: it is uploaded and shown in the chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendFileTest {
    @Test
    public void pickedFileIsUploadedAndShownInTheChat() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        View row = Views.row(home.findViewById(R.id.recyclerView_conversations), "General");
        assertTrue(row.isShown() && row.isEnabled());
        row.performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        ListView list = chat.findViewById(R.id.chat_list);
        int before = list.getAdapter().getCount();

        View add = chat.findViewById(R.id.btn_chat_add_file);
        assertTrue(add.isShown() && add.isEnabled());
        add.performClick();
        AppRunner.run(1000);
        Dialog panel = ShadowDialog.getLatestDialog();
        RecyclerView entries = panel.findViewById(R.id.add_file_recyclerView);
        View files = null;
        for (int i = 0; files == null && i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            AppRunner.run(100);
            RecyclerView.ViewHolder entry = entries.findViewHolderForAdapterPosition(i);
            if (entry != null && texts(entry.itemView).contains(chat.getString(R.string.Files))) files = entry.itemView;
        }
        assertNotNull("Files entry in the add panel: " + texts(entries), files);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        assertTrue(files.isShown() && files.isEnabled());
        files.performClick();
        AppRunner.run(1000);

        File budget = new File(chat.getCacheDir(), "budget.txt");
        try (FileOutputStream out = new FileOutputStream(budget)) {
            out.write("rent 1200\n".getBytes("UTF-8"));
        }
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull("system file picker started", pick);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(budget)));
        AppRunner.run(3000);
        app.save(chat);

        Store store = new BinderSdkImpl().store();
        List<String> names = new ArrayList<>();
        for (String board : store.objectIds("board")) {
            for (String id : Lists.ids(store, board, "files")) {
                names.add(store.getString(board, id, "name"));
            }
        }
        assertTrue("engine holds " + names, names.contains("budget.txt"));
        assertEquals(before + 1, list.getAdapter().getCount());
        assertTrue("file row in the chat: " + texts(list), texts(list).contains("budget.txt"));
    }
}
