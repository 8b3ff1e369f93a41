package com.belrazo.binder.ui.webclip;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** Job 24: from a conversation's files, "Web" opens the web clipper; a typed address saved as a bookmark is listed as a file. */
@RunWith(RobolectricTestRunner.class)
public class WebClipTest {
    @Test
    public void bookmarkedAddressIsListedInTheConversationFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        Activity files = Conversations.openFiles(app, home, "Site Survey");
        View web = Conversations.addEntry(files, files.getString(R.string.web));
        Conversations.tap(web);
        Activity clipper = app.follow(1, 3000);
        assertTrue("web clipper, got " + clipper, clipper instanceof WebClipActivity);
        AppRunner.run(1000);

        // type an address, go, then bookmark the page (the page itself is fetched by the engine side)
        EditText address = clipper.findViewById(R.id.txtAddress);
        address.setText("example.com/floor-plans");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.run(500);
        Conversations.tap(clipper.findViewById(R.id.btnBookmark));
        AppRunner.run(2000);
        assertTrue("clipper closed", clipper.isFinishing());

        List<String> names = Conversations.fileNames(files);
        app.save(files);
        assertTrue("files listed: " + names, names.contains("https://example.com/floor-plans"));
    }
}
