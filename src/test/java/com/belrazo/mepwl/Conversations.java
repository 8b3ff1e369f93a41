package com.belrazo.mepwl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.mepsdk.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;

import static com.belrazo.mepwl.Views.keep;
import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The steps that the files and pages jobs share: a conversation made through the app's own requests, a file
 *  sent into it, and its files screen. */
public final class Conversations {
    private Conversations() {
    }

    public static UserBinder create(String name) {
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2(name, false, false, keep(conversation));
        AppRunner.run(1000);
        assertNotNull("conversation created", conversation.get());
        return conversation.get();
    }

    /** A small red picture, as PNG bytes. */
    public static byte[] picture() {
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Sends a file of these bytes into the conversation, as the chat's upload does. */
    public static BinderFile sendFile(Activity home, UserBinder conversation, String name, byte[] bytes) throws IOException {
        File file = new File(home.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(new Binder2(conversation.getBinderId()));
        AtomicReference<BinderFile> sent = new AtomicReference<>();
        creator.sendTextMessage(null, file.getPath(), name, false, null, keep(sent));
        AppRunner.run(1000);
        return sent.get();
    }

    public static Activity openFiles(AppRunner app, Activity home, UserBinder conversation) {
        Activity files = app.launch(WorkFlowFilesActivity.class, WorkFlowFilesActivity.newIntent(home, conversation, null));
        AppRunner.run(2000);
        return files;
    }

    /** The names of the files and folders the files screen lists. */
    public static List<String> fileNames(Activity files) {
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) files.findViewById(R.id.recyclerview_files)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i) == null ? null : adapter.getItem(i).getName());
        }
        return names;
    }

    /** The row of the named file on the files screen, scrolled into view. */
    public static View fileRow(Activity files, String name) {
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && name.equals(adapter.getItem(i).getName())) row = i;
        }
        assertTrue("file listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(200);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the named file's info button and then, in its actions dialog, the item with this label. */
    public static void fileAction(Activity files, String name, String label) {
        fileRow(files, name).findViewById(R.id.iv_info).performClick();
        AppRunner.run(500);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getAdapter().getItem(i)))
                    || texts(menu.getAdapter().getView(i, null, menu)).contains(label)) item = i;
        }
        assertTrue(label + " offered", item >= 0);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
    }

    /** Opens the files screen's add panel and returns its entry with this label. */
    public static View addEntry(Activity files, String label) {
        files.findViewById(R.id.btn_add_file).performClick();
        AppRunner.run(1000);
        RecyclerView entries = files.findViewById(R.id.add_file_recyclerView);
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            AppRunner.run(100);
            RecyclerView.ViewHolder entry = entries.findViewHolderForAdapterPosition(i);
            if (entry != null && texts(entry.itemView).contains(label)) return entry.itemView;
        }
        throw new AssertionError(label + " entry in the add panel");
    }
}
