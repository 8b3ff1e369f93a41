package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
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
import static org.robolectric.Shadows.shadowOf;

/** Job 24: from a conversation's files, add a note, write it and tap Done; the files list shows it. */
@RunWith(RobolectricTestRunner.class)
public class WebNoteTest {
    @Test
    public void savedNoteIsListedInTheConversationFiles() {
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
        assertNotNull("conversation created", conversation.get());

        Activity files = app.launch(WorkFlowFilesActivity.class,
                WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(1000);
        files.findViewById(R.id.btn_add_file).performClick();
        AppRunner.run(1000);
        RecyclerView entries = files.findViewById(R.id.add_file_recyclerView);
        View note = null;
        for (int i = 0; note == null && i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            AppRunner.run(100);
            RecyclerView.ViewHolder entry = entries.findViewHolderForAdapterPosition(i);
            if (entry != null && texts(entry.itemView).contains(files.getString(R.string.Note))) note = entry.itemView;
        }
        assertNotNull("Note entry in the add panel", note);
        note.performClick();
        Activity editor = app.follow(1, 3000);
        assertTrue("note editor, got " + editor, editor instanceof WebNoteActivity);
        AppRunner.run(1000);

        MXWebView page = editor.findViewById(R.id.cw_wv_editor);
        editor.findViewById(R.id.tv_menu_branding_text).performClick();
        // the editor page answers the save request through its HtmlEditor bridge
        Object bridge = shadowOf(page).getJavascriptInterface("HtmlEditor");
        ((WEditorFragment.CWJavaScriptInterface) bridge).saveHtml("<html><body><p>Kickoff agenda</p></body></html>");
        AppRunner.run(2000);
        assertTrue("editor closed", editor.isFinishing());

        List<String> names = new ArrayList<>();
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i) == null ? null : adapter.getItem(i).getName());
        }
        app.save(files);
        assertTrue("files listed: " + names, names.stream().anyMatch(n -> n != null && n.startsWith("Kickoff agenda")));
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
