package contentlibrary;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.texts;
import static com.belrazo.mepwl.Views.row;

/** Job 59: in a conversation's Files tab, "Add" -> "Library" opens the org's content library (seed.json: "Sales
 *  Library", which the demo user reads); the library opens and lists its file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentLibraryTest {
    @Test
    public void libraryOpensFromTheFilesTabAndListsItsFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        ((RecyclerView) home.findViewById(R.id.recyclerView_projects)).getChildAt(0).performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        TabLayout tabs = chat.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        AppRunner.run(1500);
        chat.findViewById(R.id.btn_add_file).performClick();
        AppRunner.run(1000);
        View entry = row(chat.findViewById(R.id.add_file_recyclerView), chat.getString(R.string.Library));
        assertNotNull("Library in the add panel", entry);
        entry.performClick();
        Activity library = app.follow(1, 3000);
        assertTrue("library, got " + library, library instanceof MXStackActivity);
        AppRunner.run(2000);
        app.save(library);

        View folder = row(library.findViewById(R.id.recyclerView), "Sales Library");
        assertNotNull("library lists Sales Library: " + texts(library.findViewById(R.id.recyclerView)), folder);
        folder.performClick();
        Activity files = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(files);
        List<String> shown = texts(files.findViewById(R.id.recyclerView));
        assertTrue("files of the library: " + shown, shown.contains("Product Brochure.pdf"));
    }
}
