package com.belrazo.binder.ui.pageview;

import android.app.Activity;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file's "Editable by" (offered as the seed's demo account allows it) limits editing of its page to internal users. */
@RunWith(RobolectricTestRunner.class)
public class EditableByTest {
    @Test
    public void pageMadeEditableByInternalOnly() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Store store = new BinderSdkImpl().store();

        // the seed's conversation holding a picture
        Activity files = Conversations.openFiles(app, home, "Site Survey");
        Conversations.fileAction(files, "plan.png", files.getString(R.string.Editable_by));
        Activity editableBy = app.follow(1, 3000);
        assertTrue("Editable by screen, got " + editableBy, editableBy instanceof EditableByActivity);
        Conversations.tap(editableBy.findViewById(R.id.rb_internal_only));
        AppRunner.run(300);
        app.save(editableBy);
        shadowOf(editableBy).clickMenuItem(R.id.mi_save);
        AppRunner.run(1000);

        String boardId = "board-site", page = null;
        for (String id : Lists.ids(store, boardId, "files")) {
            if ("plan.png".equals(store.getString(boardId, id, "name"))) page = store.getString(boardId, id, "first_page");
        }
        assertEquals("page editable by internal users only", 10L, ((Number) store.get(boardId, page, "editor_type")).longValue());
        assertTrue("screen closed", editableBy.isFinishing());
    }
}
