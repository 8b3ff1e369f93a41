package app.search;

import android.app.Activity;

import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiRequest;
import api.ApiResponse;
import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;

/** Overview: a file Ann shares in the client's conversation shows on the client's Overview tab;
 *  the Files "View all" opens the files overview, which lists it. Back on the tab, a second file Ann
 *  shares, then deletes, shows and goes again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewFilesTest {
    @Test
    public void sharedFileIsListedInTheFilesOverview() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        shareLink(ann, "Onboarding guide", "https://help.demo.localhost/guide");
        ann.signOut();

        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(1000);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Overview".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        AppRunner.run(2000);
        app.save(home);
        assertTrue("overview shows " + text(home.findViewById(R.id.overview_file_recyclerview)),
                text(home.findViewById(R.id.overview_file_recyclerview)).contains("Onboarding guide"));

        home.findViewById(R.id.file_header_layout).findViewById(R.id.tv_overview_home_header_view_all).performClick();
        Activity files = app.follow(1, 3000);
        assertTrue("files overview, got " + files, files instanceof OverviewActivity);
        AppRunner.run(2000);
        app.save(files);
        assertTrue("files overview shows " + text(files.getWindow().getDecorView()),
                text(files.getWindow().getDecorView()).contains("Onboarding guide"));
        // every file is listed, so no load-more row spins below them
        assertNull("load-more row shown with no further page", files.findViewById(R.id.load_more_progress));

        // back home, Ann shares a second file (on the engine the app is connected to); Cleo leaves the
        // Overview tab and comes back to it: both files show
        files.onBackPressed();
        BinderSdkImpl engine = (BinderSdkImpl) LoggerProvider.getInstance();
        engine.signIn("user-ann");
        String secondId = shareLink(engine, "Price sheet", "https://help.demo.localhost/prices");
        engine.signIn("user-cleo");
        String shown = reopenOverview(app, home, tabs);
        assertTrue("overview shows both files: " + shown, shown.contains("Onboarding guide") && shown.contains("Price sheet"));

        // Ann deletes the second file; the Overview tab, opened again, shows the first one only
        engine.signIn("user-ann");
        ApiRequest delete = new ApiRequest("DELETE_FILE");
        delete.setObjectId("board-cleo");
        delete.addArg("files", java.util.Collections.singletonList(secondId));
        assertTrue(engine.createBinder(delete, null).isSuccess());
        engine.signIn("user-cleo");
        shown = reopenOverview(app, home, tabs);
        assertTrue("overview shows the first file only: " + shown, shown.contains("Onboarding guide") && !shown.contains("Price sheet"));
    }

    /** The signed-in user of {@code engine} shares a link file in Cleo's conversation; its file id. */
    private static String shareLink(BinderSdkImpl engine, String name, String url) {
        ApiRequest create = new ApiRequest("CREATE_FILE");
        create.setObjectId("board-cleo");
        create.addArg("type", "url");
        create.addArg("name", name);
        create.addArg("url", url);
        ApiResponse created = engine.createBinder(create, null);
        assertTrue("file shared: " + name, created.isSuccess());
        return created.content.getString("file_id");
    }

    /** Another tab, then the Overview tab again: the files row it then shows. */
    private static String reopenOverview(AppRunner app, Activity home, TabLayout tabs) {
        int overview = tabs.getSelectedTabPosition();
        tabs.getTabAt(overview == 0 ? 1 : 0).select();
        AppRunner.run(1000);
        tabs.getTabAt(overview).select();
        AppRunner.run(2000);
        app.save(home);
        return text(home.findViewById(R.id.overview_file_recyclerview));
    }
}
