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
import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;

/** Overview: a file Ann shares in the client's conversation shows on the client's Overview tab;
 *  the Files "View all" opens the files overview, which lists it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewFilesTest {
    @Test
    public void sharedFileIsListedInTheFilesOverview() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest create = new ApiRequest("CREATE_FILE");
        create.setObjectId("board-cleo");
        create.addArg("type", "url");
        create.addArg("name", "Onboarding guide");
        create.addArg("url", "https://help.demo.localhost/guide");
        assertTrue(ann.createBinder(create, null).isSuccess());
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
    }
}
