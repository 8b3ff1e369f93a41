package contentlibrary;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.texts;
import static com.belrazo.mepwl.Views.row;

/** Job 59: in a conversation's Files tab, "Add" -> "Library" opens the org's content library (seed.json: "Sales
 *  Library", which the demo user reads); the library opens and lists its file; tapping the file opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentLibraryTest {
    @Test
    public void libraryOpensFromTheFilesTabAndListsItsFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        tap(((RecyclerView) home.findViewById(R.id.recyclerView_projects)).getChildAt(0));
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        TabLayout tabs = chat.findViewById(R.id.tabs);
        tap(tabs.getTabAt(1).view);
        AppRunner.run(1500);
        tap(chat.findViewById(R.id.btn_add_file));
        AppRunner.run(1000);
        View entry = row(chat.findViewById(R.id.add_file_recyclerView), chat.getString(R.string.Library));
        assertNotNull("Library in the add panel", entry);
        tap(entry);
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
        assertTrue("files of the library: " + shown, shown.contains("Product Brochure.pdf"));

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
        tap(com.belrazo.mepwl.Views.find(bar, android.widget.ImageButton.class));
        AppRunner.run(500);
        assertTrue("back closes the page", page.isFinishing());
    }

    static void tap(View v) {
        assertNotNull(v);
        assertTrue("on screen: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
