package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A file's "Delete file" action, once confirmed, removes it from the files screen and the engine; in the
 *  list's selection mode two files are deleted at once. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFileTest {
    @Test
    public void filesDeleted() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding three files
        Activity files = Conversations.openFiles(app, home, "Site Survey");
        String boardId = "board-site";

        Conversations.fileAction(files, "plan.png", files.getString(R.string.Delete_File));
        AppRunner.run(500);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Conversations.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        for (int i = 0; i < 20 && Conversations.fileNames(files).contains("plan.png"); i++) AppRunner.run(250);
        app.save(files);
        assertFalse("row gone: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("plan.png"));
        Store store = new BinderSdkImpl().store();
        assertEquals("engine dropped it, keeps the others", 2, Lists.ids(store, boardId, "files").size());

        Conversations.select(files, "floor.png", "survey.txt");
        Conversations.tap(files.findViewById(R.id.btn_file_delete));
        AppRunner.run(500);
        Conversations.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int i = 0; i < 20 && Conversations.fileNames(files).contains("floor.png"); i++) AppRunner.run(250);
        app.save(files);
        assertFalse("rows gone: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("floor.png")
                || Conversations.fileNames(files).contains("survey.txt"));
        assertTrue("engine holds no file", Lists.ids(store, boardId, "files").isEmpty());
    }
}
