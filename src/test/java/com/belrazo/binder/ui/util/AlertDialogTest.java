package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.BinderFileManager;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 6: deleting a folder that still holds a file is refused with an alert (an MXAlertDialog screen) that says so. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    @Test
    public void deletingANonEmptyFolderShowsTheAlert() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, keep(conversation));
        AppRunner.run(1000);
        Binder2 binder = new Binder2();
        binder.setObjectId(conversation.get().getBinderId());
        BinderFileManager folders = new BinderFileManager();
        folders.signDocument(binder, null, null);
        AtomicReference<BinderFolder> receipts = new AtomicReference<>();
        folders.createFolder("Receipts", null, keep(receipts));
        AppRunner.run(1000);
        File note = new File(home.getCacheDir(), "march.txt");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write("taxi 40\n".getBytes("UTF-8"));
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(binder);
        creator.sendTextMessage(receipts.get(), note.getPath(), "march.txt", false, null, keep(new AtomicReference<BinderFile>()));
        AppRunner.run(1000);

        Activity files = app.launch(WorkFlowFilesActivity.class, WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(2000);
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && "Receipts".equals(adapter.getItem(i).getTitle())) row = i;
        }
        assertTrue("folder listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(200);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_info).performClick();
        AppRunner.run(500);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int delete = -1;
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            offered.append(menu.getAdapter().getItem(i)).append('|');
            if (files.getString(R.string.Delete_Folder).equals(String.valueOf(menu.getAdapter().getItem(i)))) delete = i;
        }
        assertTrue("Delete Folder offered: " + offered, delete >= 0);
        menu.performItemClick(menu.getAdapter().getView(delete, null, menu), delete, menu.getAdapter().getItemId(delete));

        Activity alert = app.follow(1, 3000);
        assertTrue("alert screen, got " + alert, alert instanceof MXAlertDialog);
        AlertDialog dialog = ((MXAlertDialog) alert).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(alert.getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static <T> Callback<T> keep(AtomicReference<T> into) {
        return new Callback<T>() {
            @Override public void onCompleted(T t) { into.set(t); }
            @Override public void onError(int error, String errorMsg) { throw new AssertionError(error + " " + errorMsg); }
        };
    }
}
