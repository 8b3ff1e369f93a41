package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.callback.BinderFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.keep;

/** Issue 6: deleting a folder that still holds a file is refused with an alert (an MXAlertDialog screen) that says so. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    @Test
    public void deletingANonEmptyFolderShowsTheAlert() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        UserBinder conversation = Conversations.create("Plans");
        BinderFileManager folders = new BinderFileManager();
        folders.signDocument(new Binder2(conversation.getBinderId()), null, null);
        AtomicReference<BinderFolder> receipts = new AtomicReference<>();
        folders.createFolder("Receipts", null, keep(receipts));
        AppRunner.run(1000);
        Conversations.sendFile(home, conversation, receipts.get(), "march.txt", "taxi 40\n".getBytes("UTF-8"));

        Activity files = Conversations.openFiles(app, home, conversation);
        Conversations.fileAction(files, "Receipts", files.getString(R.string.Delete_Folder));

        Activity alert = app.follow(1, 3000);
        assertTrue("alert screen, got " + alert, alert instanceof MXAlertDialog);
        AlertDialog dialog = ((MXAlertDialog) alert).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(alert.getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
