package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file's "Share" action offers its public link, which the app copies as the engine made it on the
 *  server's address (the selection bar's share button is always hidden by FilesFragment: no user path shares several);
 *  its "Open in" hands on a turned whiteboard's picture turned as the page. */
@RunWith(RobolectricTestRunner.class)
public class FileLinkTest {
    @Test
    public void fileLinkCopied() throws Exception {
        // a whiteboard of 800 x 600 that the demo user added and turned a quarter elsewhere (on the web)
        BinderSdkImpl web = new BinderSdkImpl();
        web.signIn("user-demo");
        ApiRequest create = new ApiRequest("CREATE_FILE");
        create.setObjectId("board-site");
        create.addArg("type", "whiteboard");
        create.addArg("name", "Sketch");
        create.addArg("width", 800);
        create.addArg("height", 600);
        String sketch = web.createBinder(create, null).content.getString("file_id");
        ApiRequest turn = new ApiRequest("UPDATE_PAGE");
        turn.setObjectId("board-site");
        turn.setItemId(web.store().getString("board-site", sketch, "first_page"));
        turn.addArg("rotate", 90);
        assertTrue("whiteboard turned", web.createBinder(turn, null).isSuccess());
        web.signOut();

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

        // Share -> Open in on the turned whiteboard hands on its picture as the page is turned: 600 x 800
        while (shadowOf(files).getNextStartedActivity() != null) { } // screens started before
        Conversations.fileAction(files, "Sketch", files.getString(R.string.Share));
        AppRunner.run(1000);
        pick(files.getString(R.string.Open_in));
        Intent chooser = null;
        for (int t = 0; t < 50 && chooser == null; t++) {
            AppRunner.run(100);
            chooser = shadowOf(files).getNextStartedActivity();
        }
        assertNotNull("Open in offers the page's picture", chooser);
        Uri picture = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        BufferedImage png = ImageIO.read(new File(files.getCacheDir(), picture.getLastPathSegment()));
        assertEquals("picture turned as the page: width x height", "600 x 800", png.getWidth() + " x " + png.getHeight());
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
