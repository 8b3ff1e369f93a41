package app.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 32: a client's Overview tab lists the actions waiting on them; View all opens the actions overview, whose Filters screen applies a filter. */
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
            if (home.getString(R.string.Overview).contentEquals(tabs.getTabAt(i).getText())) Conversations.tap(tabs.getTabAt(i).view);
        }
        AppRunner.run(3000);
        app.save(home);
        View actions = home.findViewById(R.id.overview_actions_recyclerview);
        String shown = texts(actions);
        assertTrue("overview shows: " + shown, shown.contains("Upload your ID"));

        Conversations.tap(actions.findViewById(R.id.tv_overview_home_header_view_all));
        Activity overview = app.follow(1, 10000);
        assertTrue("actions overview, got " + overview, overview instanceof OverviewActivity);
        AppRunner.run(3000);
        app.save(overview);
        String listed = texts(overview.getWindow().getDecorView());
        assertTrue("actions overview lists: " + listed, listed.contains("Upload your ID"));
        assertTrue("sections worded: " + listed, listed.contains(overview.getString(R.string.Your_Turn) + "|") && listed.contains(overview.getString(R.string.Pending) + "|")
                && listed.contains(overview.getString(R.string.All_documents_waiting_for_others_to_take_action_will_appear_here)));

        // Filters: the user picks "Assigned to you" and applies it
        Conversations.menu(overview, R.id.menu_filter);
        Activity filter = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(filter);
        Conversations.tap(filter.findViewById(R.id.item_assigned_to_me));
        Conversations.tap(filter.findViewById(R.id.overview_actions_filter_apply));
        AppRunner.run(500);
        assertTrue("filter screen closed", filter.isFinishing());
        assertArrayEquals(new int[]{10}, shadowOf(filter).getResultIntent().getIntArrayExtra("result"));
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
