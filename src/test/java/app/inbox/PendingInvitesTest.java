package app.inbox;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A client's home -> the Account tab -> "Pending invitations": the list opens, its bar without the app's name
 *  (the screen's code names no title). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingInvitesTest {
    @Test
    public void pendingInvitationsOpenWithoutTheAppsName() {
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(1000);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tap(tabs.getTabAt(tabs.getTabCount() - 1).view);
        AppRunner.run(1000);
        tap(home.findViewById(R.id.profile_pending_invites_group));
        Activity invites = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(invites);
        assertTrue("pending invitations, got " + invites, invites.findViewById(R.id.pending_conversation_recyclerView) != null);
        assertEquals("", Views.title(invites.findViewById(R.id.toolbar)));
        assertTrue("search collapsed to its icon", Views.find(invites.findViewById(R.id.toolbar), androidx.appcompat.widget.SearchView.class) == null);
        tap(invites.findViewById(R.id.action_inbox_entry_search));
        AppRunner.run(500);
        assertTrue("search opens from its icon", Views.find(invites.findViewById(R.id.toolbar), androidx.appcompat.widget.SearchView.class).isShown());
    }

    private static void tap(View v) {
        assertTrue("on screen: " + v, v != null && v.isShown() && v.isEnabled());
        v.performClick();
    }
}
