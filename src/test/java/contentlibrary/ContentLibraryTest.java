package contentlibrary;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.texts;
import static com.belrazo.mepwl.Views.row;

/** In a conversation's Files tab, "Add" -> "Library" opens the org's content library (seed.json: "Sales
 *  Library", which the demo user reads); the library opens and lists its files, also one whose page has no picture
 *  (Price List.txt, shown with its icon); its search lists the items holding a word, or says nothing matches; tapping the brochure opens it, and its "Use" copies it into the conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentLibraryTest {
    @Test
    public void libraryOpensFromTheFilesTabAndListsItsFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity chat = Conversations.openFiles(app, home, "Project Kickoff");
        assertFalse(Conversations.fileNames(chat).contains("Product Brochure.pdf"));
        tap(Conversations.addEntry(chat, chat.getString(R.string.Library)));
        Activity library = app.follow(1, 3000);
        assertTrue("library, got " + library, library instanceof MXStackActivity);
        AppRunner.run(2000);
        app.save(library);
        org.junit.Assert.assertEquals("Library", com.belrazo.mepwl.Views.title(library.findViewById(R.id.toolbar)));

        View folder = row(library.findViewById(R.id.recyclerView), "Sales Library");
        assertNotNull("library lists Sales Library: " + texts(library.findViewById(R.id.recyclerView)), folder);
        tap(folder);
        Activity files = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(files);
        org.junit.Assert.assertEquals("Sales Library", com.belrazo.mepwl.Views.title(files.findViewById(R.id.toolbar)));
        List<String> shown = texts(files.findViewById(R.id.recyclerView));
        assertTrue("files of the library: " + shown, shown.contains("Product Brochure.pdf") && shown.contains("Price List.txt"));

        // the search icon: a word finds the items whose names or descriptions hold it; a word in none, the empty state
        tap(files.findViewById(R.id.menu_cl_search));
        AppRunner.run(500);
        androidx.appcompat.widget.Toolbar toolbar = files.findViewById(R.id.toolbar);
        androidx.appcompat.widget.SearchView field = com.belrazo.mepwl.Views.find(toolbar, androidx.appcompat.widget.SearchView.class);
        assertTrue("search field shown", field.isShown());
        RecyclerView list = files.findViewById(R.id.recyclerView);
        field.setQuery("expense", false);
        AppRunner.run(1000);
        app.save(files);
        assertTrue("results shown", list.isShown());
        assertEquals(Arrays.asList("Expense Report"), texts(list));
        field.setQuery("slipway", false);
        AppRunner.run(1000);
        app.save(files);
        TextView empty = files.findViewById(R.id.tv_empty);
        assertTrue("empty state shown", empty.isShown() && !list.isShown());
        assertEquals("No matches found", empty.getText().toString());
        android.widget.ImageButton collapse = com.belrazo.mepwl.Views.find(toolbar, android.widget.ImageButton.class);
        assertEquals(toolbar.getCollapseContentDescription(), collapse.getContentDescription());
        tap(collapse);
        for (int t = 0; t < 30 && row(list, "Price List.txt") == null; t++) AppRunner.run(100);

        // a file whose page has no picture shows under its name with its type's icon
        android.widget.ImageView icon = row(files.findViewById(R.id.recyclerView), "Price List.txt").findViewById(R.id.iv_file_icon);
        assertTrue("icon shown", icon.isShown());
        assertNotNull("Price List.txt shows an icon", icon.getDrawable());

        // tap the file: it opens in the page viewer (not "This file has been deleted")
        tap(row(files.findViewById(R.id.recyclerView), "Product Brochure.pdf"));
        Activity page = app.follow(1, 5000);
        AppRunner.run(500);
        app.save(page);
        assertTrue("the file opens, got " + page, page instanceof PagerActivity);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog says the file is deleted", dialog == null || !dialog.isShowing());

        // the page shows the brochure's page picture, under a toolbar naming the file with a back arrow
        AppRunner.run(500);
        com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer picture =
                com.belrazo.mepwl.Conversations.onScreen(page, com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer.class);
        assertNotNull("page on screen", picture);
        assertTrue("page picture shown, got " + picture.getDrawable(), picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        androidx.appcompat.widget.Toolbar bar = page.findViewById(R.id.toolbar_page_detail);
        assertTrue("toolbar shown", bar.isShown());
        assertTrue("title names the file, got " + bar.getTitle(), "Product Brochure.pdf".contentEquals(bar.getTitle()));
        assertTrue("back arrow shown", com.belrazo.mepwl.Views.find(bar, android.widget.ImageButton.class).isShown());

        // "Use": the page and the library close; the conversation's Files tab lists the copy, which the engine holds
        tap(com.belrazo.mepwl.Views.withText(bar, page.getString(R.string.Use)));
        AppRunner.run(2000);
        assertTrue("Use closes the page", page.isFinishing());
        assertTrue("and the library", files.isFinishing() && library.isFinishing());
        for (int t = 0; t < 30 && !Conversations.fileNames(chat).contains("Product Brochure.pdf"); t++) AppRunner.run(100);
        app.save(chat);
        assertTrue("Files tab lists: " + Conversations.fileNames(chat), Conversations.fileRow(chat, "Product Brochure.pdf").isShown());
        Store store = new BinderSdkImpl().store();
        List<String> names = new ArrayList<>();
        for (String id : Lists.ids(store, "board-project", "files")) names.add(store.getString("board-project", id, "name"));
        assertTrue("the conversation holds the copy: " + names, names.contains("Product Brochure.pdf"));
    }

    static void tap(View v) {
        assertNotNull(v);
        assertTrue("on screen: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
