package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.belrazo.mepwl.Views.texts;

/** A file of a conversation is moved into one of its folders through the file's "Move to" action; it leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class MoveFileTest {
    @Test
    public void fileMovedIntoFolder() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation; Add -> Folder makes "Receipts" (the app opens it), back to the top
        Activity files = Conversations.openFiles(app, home, "Site Survey");
        Conversations.addFolder(files, "Receipts");
        Conversations.tap(files.findViewById(R.id.btn_back_to_parent));
        for (int t = 0; t < 20 && !Conversations.fileNames(files).contains("floor.png"); t++) AppRunner.run(100);

        Conversations.fileAction(files, "floor.png", files.getString(R.string.Move_to));
        Activity picker = app.follow(1, 3000);
        AppRunner.run(1500);
        app.save(picker);
        RecyclerView targets = shown(picker.getWindow().getDecorView(), RecyclerView.class);
        View folderRow = null;
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (texts(targets.getChildAt(i)).contains("Receipts")) folderRow = targets.getChildAt(i);
        }
        assertNotNull("folder offered", folderRow);
        Conversations.tap(folderRow);
        AppRunner.run(1000);
        Conversations.tap(picker.findViewById(R.id.btn_action));
        for (int t = 0; t < 20 && Conversations.fileNames(files).contains("floor.png"); t++) AppRunner.run(100);
        app.save(files);
        assertFalse("moved file left the list: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("floor.png"));

        Store store = new BinderSdkImpl().store();
        String boardId = "board-site", folder = null, parent = null;
        for (String id : Lists.ids(store, boardId, "folders")) if ("Receipts".equals(store.getString(boardId, id, "name"))) folder = id;
        for (String id : Lists.ids(store, boardId, "files")) if ("floor.png".equals(store.getString(boardId, id, "name"))) parent = store.getString(boardId, id, "parent");
        assertNotNull("folder made", folder);
        assertEquals("file now in the folder", folder, parent);
    }

    private static <V extends View> V shown(View v, Class<V> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = shown(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
