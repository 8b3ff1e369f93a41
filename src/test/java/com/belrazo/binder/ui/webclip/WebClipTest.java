package com.belrazo.binder.ui.webclip;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.Callback;
import app.callback.UserBinderInteractorImpl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 24: from a conversation's files, "Web" opens the web clipper; a typed address saved as a bookmark is listed as a file. */
@RunWith(RobolectricTestRunner.class)
public class WebClipTest {
    @Test
    public void bookmarkedAddressIsListedInTheConversationFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder b) {
                conversation.set(b);
            }

            @Override
            public void onError(int error, String msg) {
                throw new AssertionError(error + " " + msg);
            }
        });
        AppRunner.run(1000);

        Activity files = app.launch(WorkFlowFilesActivity.class, WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(1000);
        files.findViewById(R.id.btn_add_file).performClick();
        AppRunner.run(1000);
        RecyclerView entries = files.findViewById(R.id.add_file_recyclerView);
        View web = null;
        for (int i = 0; web == null && i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            AppRunner.run(100);
            RecyclerView.ViewHolder entry = entries.findViewHolderForAdapterPosition(i);
            if (entry != null && texts(entry.itemView).contains(files.getString(R.string.web))) web = entry.itemView;
        }
        assertNotNull("Web entry in the add panel", web);
        web.performClick();
        Activity clipper = app.follow(1, 3000);
        assertTrue("web clipper, got " + clipper, clipper instanceof WebClipActivity);
        AppRunner.run(1000);

        // type an address, go, then bookmark the page (the page itself is fetched by the engine side)
        EditText address = clipper.findViewById(R.id.txtAddress);
        address.setText("example.com/floor-plans");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.run(500);
        clipper.findViewById(R.id.btnBookmark).performClick();
        AppRunner.run(2000);
        assertTrue("clipper closed", clipper.isFinishing());

        List<String> names = new ArrayList<>();
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) files.findViewById(R.id.recyclerview_files)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i) == null ? null : adapter.getItem(i).getName());
        }
        app.save(files);
        assertTrue("files listed: " + names, names.contains("https://example.com/floor-plans"));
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
}
