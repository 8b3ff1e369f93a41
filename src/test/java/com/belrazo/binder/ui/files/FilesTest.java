package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;
import app.fileinfo.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 21: the files of a conversation, as the app opens them after sign-in, list what the engine holds;
 *  the screen's "new folder" action creates a folder and opens it. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Test
    public void conversationFilesListTheUploadedFile() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // a conversation holding one file, made through the app's own requests
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, keep(conversation));
        AppRunner.run(1000);
        assertNotNull("conversation created", conversation.get());
        Binder2 binder = new Binder2();
        binder.setObjectId(conversation.get().getBinderId());
        File budget = new File(home.getCacheDir(), "budget.txt");
        try (FileOutputStream out = new FileOutputStream(budget)) {
            out.write("rent 1200\n".getBytes("UTF-8"));
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(binder);
        creator.sendTextMessage(null, budget.getPath(), "budget.txt", false, null, keep(new AtomicReference<BinderFile>()));
        AppRunner.run(1000);

        Activity screen = app.launch(WorkFlowFilesActivity.class,
                WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(2000);
        app.save(screen);
        assertTrue("files listed: " + names(screen), names(screen).contains("budget.txt"));

        Fragment host = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        FilesFragment files = (FilesFragment) host.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        files.showCreateFolderDialog();
        AppRunner.run(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Receipts");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(2000);
        app.save(screen);
        // the app opens the folder it made
        TextView folderName = screen.findViewById(R.id.btn_folder_name);
        assertEquals("Receipts", folderName.getText().toString());
    }

    private static List<String> names(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getItem(i);
            names.add(item == null ? null : item.getName());
        }
        return names;
    }

    private static <T> Callback<T> keep(AtomicReference<T> into) {
        return new Callback<T>() {
            @Override
            public void onCompleted(T t) {
                into.set(t);
            }

            @Override
            public void onError(int error, String errorMsg) {
                throw new AssertionError(error + " " + errorMsg);
            }
        };
    }
}
