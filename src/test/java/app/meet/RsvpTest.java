package app.meet;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap;

/** Ann invited the demo user to a meeting a month ahead (seed.json: Vendor summit), beyond home's upcoming
 *  card; demo finds it in the global search, opens it from there and accepts the invitation in its details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RsvpTest {
    @Test
    public void acceptingAnInvitationShowsAccepted() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        // global search finds the meeting under Meetings
        tap(home.findViewById(R.id.btn_search_app));
        Activity search = app.follow(1, 3000);
        androidx.appcompat.widget.SearchView field = Views.find(search.getWindow().getDecorView(), androidx.appcompat.widget.SearchView.class);
        assertTrue("search field shown", field.isShown());
        field.setQuery("summit", true);
        AppRunner.run(1000);
        com.google.android.material.tabs.TabLayout tabs = Views.find(search.getWindow().getDecorView(), com.google.android.material.tabs.TabLayout.class);
        View meetings = null;
        for (int t = 0; meetings == null && t < 20; t++, AppRunner.run(200)) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (Views.text(tabs.getTabAt(i).view).contains("Meetings")) meetings = tabs.getTabAt(i).view;
            }
        }
        assertNotNull("Meetings tab: " + Views.text(tabs), meetings);
        // the tab lies right of the strip's visible part: the user swipes the strip until it shows
        tabs.scrollTo(Math.max(0, meetings.getRight() - tabs.getWidth()), 0);
        AppRunner.run(100);
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue("Meetings tab shown whole", meetings.isShown() && meetings.getLocalVisibleRect(seen)
                && seen.width() == meetings.getWidth());
        tap(meetings);
        View row = null;
        for (int t = 0; row == null && t < 20; t++, AppRunner.run(200)) {
            for (View list : Views.all(search.findViewById(R.id.layout_search_result_layout), RecyclerView.class)) {
                if (row == null && list.isShown()) row = Views.row((RecyclerView) list, "Vendor summit");
            }
        }
        app.save(search);
        assertNotNull("search finds the meeting: " + Views.text(search.findViewById(R.id.layout_search_result_layout)), row);
        tap(row);
        Activity details = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(details);
        assertTrue("the meeting's details open, got " + details, details != search);
        assertTrue("details name the meeting: " + Views.text(details.getWindow().getDecorView()),
                Views.text(details.getWindow().getDecorView()).contains("Vendor summit"));
        TextView accept = details.findViewById(R.id.btn_action_2);
        assertEquals("Accept", accept.getText().toString());
        tap(accept);
        AppRunner.run(2000);
        app.save(details);

        Store store = new BinderSdkImpl().store();
        assertEquals(10L, store.getLong("user-demo", ScheduleMeetTest.meet(store, "user-demo", "Vendor summit"), "rsvp_status"));
        TextView invitation = details.findViewById(R.id.tv_invitation);
        assertEquals(View.VISIBLE, invitation.getVisibility());
        assertEquals("Invitation accepted", invitation.getText().toString());
    }
}
