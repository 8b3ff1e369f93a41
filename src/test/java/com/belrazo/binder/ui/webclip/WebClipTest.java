package com.belrazo.binder.ui.webclip;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** From a conversation's files, "Web" opens the web clipper; a typed address saved as a bookmark is listed as a file. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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

        // the page has the screen's room, no spinner turns, and Bookmark and Clip show their pictures
        View page = clipper.findViewById(R.id.webview);
        // (the host's WebView stand-in is measured but never placed: its measured size is the room the page gets)
        View room = (View) page.getParent();
        assertTrue("web page has the screen's room, " + page.getMeasuredWidth() + "x" + page.getMeasuredHeight(), page.isShown()
                && page.getMeasuredWidth() == room.getWidth() && page.getMeasuredHeight() == room.getHeight() && room.getHeight() > room.getWidth() / 2);
        assertTrue("no spinner", !clipper.findViewById(R.id.progressBar).isShown());
        for (int id : new int[]{R.id.btnBookmark, R.id.btnClip}) {
            ImageView button = clipper.findViewById(id);
            assertTrue("button shown with its picture", button.isShown() && button.getWidth() > 0 && button.getDrawable() != null);
        }

        // type an address, go, then bookmark the page (the page itself is fetched by the engine side)
        EditText address = clipper.findViewById(R.id.txtAddress);
        assertTrue("address field on screen", address.isShown() && address.isEnabled());
        address.setText("example.com/floor-plans");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.run(500);
        Conversations.tap(clipper.findViewById(R.id.btnBookmark));
        AppRunner.run(2000);
        assertTrue("clipper closed", clipper.isFinishing());

        List<String> names = Conversations.fileNames(files);
        app.save(files);
        assertTrue("files listed: " + names, names.contains("https://example.com/floor-plans"));
        // the grid's cell shows enough of the name to tell it from another address
        TextView name = Conversations.fileRow(files, "https://example.com/floor-plans").findViewById(R.id.tv_name);
        android.text.Layout line = name.getLayout();
        String text = name.getText().toString();
        int cut = line.getEllipsisStart(0), cutCount = line.getEllipsisCount(0);
        String shown = cutCount == 0 ? text : text.substring(0, cut) + "\u2026" + text.substring(cut + cutCount);
        assertTrue("name shown, reads " + shown, name.isShown() && shown.contains("plans"));
    }
}
