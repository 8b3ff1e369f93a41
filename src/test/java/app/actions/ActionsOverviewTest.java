package app.actions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A client's Overview tab lists the actions waiting on them; View all opens the actions overview, whose light bar offers Filters; the Filters screen narrows the list to the kinds, creators and assignees picked (the bar reads "Filters (2)"), and Clear all brings the whole list back. */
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

        // The bar is light: its Filters item, title and back arrow stand out from it
        View bar = overview.findViewById(R.id.appbar_layout);
        TextView filters = Views.withText(bar, overview.getString(R.string.Filters));
        assertNotNull("Filters offered: " + Views.text(bar), filters);
        for (View part : new View[]{filters, Views.withText(bar, overview.getString(R.string.Actions)), Views.find(bar, ImageButton.class)}) {
            assertTrue("readable on the bar: " + part, contrast(bar, part) > 0.5);
        }

        // Filters: "To-do" and "Created by others" leave out Cleo's own to-do; the bar reads "Filters (2)"
        assertArrayEquals(new int[]{6, 9}, filter(app, overview, false, R.id.item_todo, R.id.item_create_by_others));
        listed = texts(overview.getWindow().getDecorView());
        assertTrue("created by others: " + listed, listed.contains("Upload your ID") && !listed.contains("Note my new mailing address"));
        filters = Views.withText(bar, overview.getString(R.string.Filters_x, 2));
        assertNotNull("Filters (2) on the bar: " + Views.text(bar), filters);
        assertTrue("Filters (2) readable on the bar", contrast(bar, filters) > 0.5);

        // Clear all brings the whole list back
        assertArrayEquals(new int[0], filter(app, overview, true));
        listed = texts(overview.getWindow().getDecorView());
        for (String action : new String[]{"Upload your ID", "Note my new mailing address", "Approve the paint colour for the hall"}) {
            assertTrue("after Clear all: " + listed, listed.contains(action));
        }

        // "Approval" and "Assigned to others" leave out the approval assigned to Cleo
        assertArrayEquals(new int[]{2, 11}, filter(app, overview, false, R.id.item_approval, R.id.item_assigned_to_others));
        listed = texts(overview.getWindow().getDecorView());
        assertTrue("assigned to others: " + listed, !listed.contains("Approve the paint colour for the hall"));
    }

    /** Bar -> Filters -> Clear all (if asked) -> the items (each scrolled to and tapped) -> Apply: the filters applied. */
    private static int[] filter(AppRunner app, Activity overview, boolean clearAll, int... items) {
        Conversations.tap(Views.withText(overview.findViewById(R.id.appbar_layout), overview.getString(R.string.Filters)));
        Activity filter = app.follow(1, 3000);
        AppRunner.run(1000);
        if (clearAll) Conversations.menu(filter, R.id.menu_item_text);
        for (int id : items) {
            // the creator and assignee items lie below the fold: the user scrolls down to them
            View item = filter.findViewById(id);
            item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), true);
            AppRunner.run(500);
            Conversations.tap(item);
        }
        AppRunner.run(500);
        app.save(filter);
        Conversations.tap(filter.findViewById(R.id.overview_actions_filter_apply));
        AppRunner.run(500);
        assertTrue("filter screen closed", filter.isFinishing());
        shadowOf(overview).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        AppRunner.run(3000);
        app.save(overview);
        return shadowOf(filter).getResultIntent().getIntArrayExtra("result");
    }

    /** How far the lightness of {@code part}'s most distinct pixel lies from the bar's background (0..1). */
    private static float contrast(View bar, View part) {
        Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shot));
        int[] b = new int[2], p = new int[2];
        bar.getLocationInWindow(b);
        part.getLocationInWindow(p);
        float ground = Color.luminance(shot.getPixel(bar.getWidth() / 2, 1)), most = 0;
        for (int x = p[0] - b[0]; x < p[0] - b[0] + part.getWidth(); x++) {
            for (int y = p[1] - b[1]; y < p[1] - b[1] + part.getHeight(); y++) most = Math.max(most, Math.abs(Color.luminance(shot.getPixel(x, y)) - ground));
        }
        return most;
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
