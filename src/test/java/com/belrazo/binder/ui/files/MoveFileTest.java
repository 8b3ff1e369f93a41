package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.BinderFileManager;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 21: a file of a conversation is moved into one of its folders through the file's "Move to" action. */
@RunWith(RobolectricTestRunner.class)
public class MoveFileTest {
    @Test
    public void fileMovedIntoFolder() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, keep(conversation));
        AppRunner.run(1000);
        assertNotNull("conversation created", conversation.get());
        Binder2 binder = new Binder2();
        binder.setObjectId(conversation.get().getBinderId());
        File receipt = new File(home.getCacheDir(), "receipt.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            out.write(png.toByteArray());
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(binder);
        AtomicReference<BinderFile> file = new AtomicReference<>();
        creator.sendTextMessage(null, receipt.getPath(), "receipt.png", false, null, keep(file));
        BinderFileManager folders = new BinderFileManager();
        folders.signDocument(binder, null, null);
        AtomicReference<BinderFolder> receipts = new AtomicReference<>();
        folders.createFolder("Receipts", null, keep(receipts));
        AppRunner.run(1000);
        assertNotNull("folder created", receipts.get());

        Activity files = app.launch(WorkFlowFilesActivity.class,
                WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(2000);
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && "receipt.png".equals(adapter.getItem(i).getName())) row = i;
        }
        assertTrue("file listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(200);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_info).performClick();
        AppRunner.run(500);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView menu = actions.getListView();
        int move = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (files.getString(R.string.Move_to).equals(String.valueOf(menu.getAdapter().getItem(i)))
                    || texts(menu.getAdapter().getView(i, null, menu)).contains(files.getString(R.string.Move_to))) move = i;
        }
        assertTrue("Move to offered", move >= 0);
        menu.performItemClick(menu.getAdapter().getView(move, null, menu), move, menu.getAdapter().getItemId(move));
        Activity picker = app.follow(1, 3000);
        AppRunner.run(1500);
        app.save(picker);
        RecyclerView targets = find(picker.getWindow().getDecorView(), RecyclerView.class);
        View folderRow = null;
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (texts(targets.getChildAt(i)).contains("Receipts")) folderRow = targets.getChildAt(i);
        }
        assertNotNull("folder offered", folderRow);
        folderRow.performClick();
        AppRunner.run(1000);
        picker.findViewById(R.id.btn_action).performClick();
        AppRunner.run(2000);

        Store store = new BinderSdkImpl().store();
        assertEquals("file now in the folder", receipts.get().getId(),
                store.getString(binder.getObjectId(), file.get().getId(), "parent"));
    }

    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(String.valueOf(((TextView) v).getText()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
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
