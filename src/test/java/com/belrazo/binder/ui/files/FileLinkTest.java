package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A file's "Share" action offers its public link, which the app copies as the engine made it on the
 *  server's address (the selection bar's share button is always hidden by FilesFragment: no user path shares several). */
@RunWith(RobolectricTestRunner.class)
public class FileLinkTest {
    @Test
    public void fileLinkCopied() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding a picture
        Activity files = Conversations.openFiles(app, home, "Site Survey");
        String boardId = "board-site";

        Conversations.fileAction(files, "floor.png", files.getString(R.string.Share));
        AppRunner.run(1000);
        pick(files.getString(R.string.Public_Link));
        AppRunner.run(500);
        pick(files.getString(R.string.Copy));
        AppRunner.run(500);

        Store store = new BinderSdkImpl().store();
        List<String> links = Lists.ids(store, boardId, "public_urls");
        assertEquals(1, links.size());
        String url = store.getString(boardId, links.get(0), "url");
        assertTrue("on the server: " + url, url.startsWith("https://" + files.getString(R.string.moxo_base_domain) + "/"));
        String file = null;
        for (String id : Lists.ids(store, boardId, "files")) if ("floor.png".equals(store.getString(boardId, id, "name"))) file = id;
        assertEquals("[" + file + "]", String.valueOf(store.get(boardId, links.get(0), "items")));
        ClipboardManager clipboard = (ClipboardManager) files.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    /** Taps the item with this label in the list dialog on screen. */
    private static void pick(String label) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (texts(menu.getAdapter().getView(i, null, menu)).contains(label)) item = i;
        }
        assertTrue(label + " offered: " + ShadowDialog.getLatestDialog(), item >= 0);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
    }
}
