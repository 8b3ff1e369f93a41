package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting a folder that still holds a file is refused with an alert (an MXAlertDialog screen) that says so. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    @Test
    public void deletingANonEmptyFolderShowsTheAlert() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the seed's conversation; Add -> Folder makes "Receipts" (the app opens it), Add -> Files puts march.txt in it
        Activity files = Conversations.openFiles(app, home, "Site Survey");
        Conversations.addFolder(files, "Receipts");
        Intent picker = Conversations.openDocumentPicker(files);
        File march = new File(files.getCacheDir(), "march.txt");
        Files.write(march.toPath(), "taxi 40\n".getBytes("UTF-8"));
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(files, files.getPackageName() + ".ScratchFileProvider", march)));
        for (int i = 0; i < 40 && !Conversations.fileNames(files).contains("march.txt"); i++) AppRunner.run(250);
        assertTrue("in the folder: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("march.txt"));
        Conversations.tap(files.findViewById(R.id.btn_back_to_parent));
        for (int i = 0; i < 20 && !Conversations.fileNames(files).contains("Receipts"); i++) AppRunner.run(100);
        Conversations.fileAction(files, "Receipts", files.getString(R.string.Delete_Folder));

        Activity alert = app.follow(1, 3000);
        assertTrue("alert screen, got " + alert, alert instanceof MXAlertDialog);
        AlertDialog dialog = ((MXAlertDialog) alert).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(alert.getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
