package com.belrazo.binder.ui.pageview;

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
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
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

import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: a file's "Editable by" (offered when the user's account allows it) limits editing of its page to internal users. */
@RunWith(RobolectricTestRunner.class)
public class EditableByTest {
    @Test
    public void pageMadeEditableByInternalOnly() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Store store = new BinderSdkImpl().store();
        store.set(ProfileInteractorImpl.getInstance().getCurrentUser().getObjectId(), Store.SELF, "is_editable_by_enabled", true);

        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, keep(conversation));
        AppRunner.run(1000);
        assertNotNull("conversation created", conversation.get());
        Binder2 binder = new Binder2();
        binder.setObjectId(conversation.get().getBinderId());
        File plan = new File(home.getCacheDir(), "plan.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(plan)) {
            out.write(png.toByteArray());
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(binder);
        AtomicReference<BinderFile> file = new AtomicReference<>();
        creator.sendTextMessage(null, plan.getPath(), "plan.png", false, null, keep(file));
        AppRunner.run(1000);

        Activity files = app.launch(WorkFlowFilesActivity.class,
                WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(2000);
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && "plan.png".equals(adapter.getItem(i).getName())) row = i;
        }
        assertTrue("file listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(200);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_info).performClick();
        AppRunner.run(500);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = files.getString(R.string.Editable_by);
        int item = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getAdapter().getItem(i)))
                    || texts(menu.getAdapter().getView(i, null, menu)).contains(label)) item = i;
        }
        assertTrue("Editable by offered", item >= 0);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
        Activity editableBy = app.follow(1, 3000);
        assertTrue("Editable by screen, got " + editableBy, editableBy instanceof EditableByActivity);
        editableBy.findViewById(R.id.rb_internal_only).performClick();
        AppRunner.run(300);
        app.save(editableBy);
        shadowOf(editableBy).clickMenuItem(R.id.mi_save);
        AppRunner.run(1000);

        String boardId = conversation.get().getBinderId();
        String page = store.getString(boardId, file.get().getId(), "first_page");
        assertEquals("page editable by internal users only", 10L, ((Number) store.get(boardId, page, "editor_type")).longValue());
        assertTrue("screen closed", editableBy.isFinishing());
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
