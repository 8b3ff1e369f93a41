package app.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** Job 32: a client's Overview tab lists the actions waiting on them; View all opens the actions overview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsOverviewTest {
    @Test
    public void overviewTabListsPendingActionsAndViewAllOpensThem() {
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        assertTrue("client home, got " + home, home instanceof MainActivity);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (home.getString(R.string.Overview).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        AppRunner.run(3000);
        app.save(home);
        View actions = home.findViewById(R.id.overview_actions_recyclerview);
        String shown = texts(actions);
        assertTrue("overview shows: " + shown, shown.contains("Upload your ID"));

        actions.findViewById(R.id.tv_overview_home_header_view_all).performClick();
        Activity overview = app.follow(1, 10000);
        assertTrue("actions overview, got " + overview, overview instanceof OverviewActivity);
        AppRunner.run(3000);
        app.save(overview);
        String listed = texts(overview.getWindow().getDecorView());
        assertTrue("actions overview lists: " + listed, listed.contains("Upload your ID"));
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
