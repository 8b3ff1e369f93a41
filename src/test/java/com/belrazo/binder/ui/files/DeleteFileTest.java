package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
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

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 21: a file's "Delete file" action, once confirmed, removes it from the files screen and the engine; in the
 *  list's selection mode two files are deleted at once. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFileTest {
    @Test
    public void filesDeleted() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        UserBinder plans = Conversations.create("Plans");
        BinderFile old = Conversations.sendFile(home, plans, "old.txt", "draft\n".getBytes("UTF-8"));
        Conversations.sendFile(home, plans, "a.txt", "a\n".getBytes("UTF-8"));
        Conversations.sendFile(home, plans, "b.txt", "b\n".getBytes("UTF-8"));
        Activity files = Conversations.openFiles(app, home, plans);

        Conversations.fileAction(files, "old.txt", files.getString(R.string.Delete_File));
        AppRunner.run(500);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Conversations.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        for (int i = 0; i < 20 && Conversations.fileNames(files).contains("old.txt"); i++) AppRunner.run(250);
        app.save(files);
        assertFalse("row gone: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("old.txt"));
        Store store = new BinderSdkImpl().store();
        assertFalse("engine dropped it", Lists.ids(store, plans.getBinderId(), "files").contains(old.getId()));

        Conversations.select(files, "a.txt", "b.txt");
        Conversations.tap(files.findViewById(R.id.btn_file_delete));
        AppRunner.run(500);
        Conversations.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int i = 0; i < 20 && Conversations.fileNames(files).contains("a.txt"); i++) AppRunner.run(250);
        app.save(files);
        assertFalse("rows gone: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("a.txt")
                || Conversations.fileNames(files).contains("b.txt"));
        assertTrue("engine holds no file", Lists.ids(store, plans.getBinderId(), "files").isEmpty());
    }
}
