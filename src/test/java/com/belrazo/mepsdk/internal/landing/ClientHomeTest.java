package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.find;

/** A client (a user who cannot start internal work) signs in and gets the tabbed home with their conversations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientHomeTest {
    @Test
    public void clientHomeShowsTabsAndTheirConversations() {
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        assertTrue("client home, got " + home, home instanceof MainActivity);
        AppRunner.run(2000);
        app.save(home);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertTrue("tabs: " + tabs.getTabCount(), tabs.getTabCount() >= 3);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView label = find(tabs.getTabAt(i).view, TextView.class);
            assertTrue("tab label whole: " + label.getText(), label.getLayout() != null && label.getLayout().getEllipsisCount(0) == 0
                    && label.getLineCount() == 1);
        }
        String shown = "";
        for (int t = 0; !shown.contains("Cleo Evans Onboarding") && t < 50; t++, AppRunner.run(100)) {
            shown = text(home.findViewById(R.id.timeline_binder_list));
        }
        assertTrue("rows show: " + shown, shown.contains("Cleo Evans Onboarding"));
        assertEquals(home.getString(R.string.Home), String.valueOf(((Toolbar) home.findViewById(R.id.toolbar)).getTitle()));
        // on the Meetings tab every tab of the strip still shows whole, the first one too
        View meetings = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Meetings".equals(String.valueOf(tabs.getTabAt(i).getText()))) meetings = tabs.getTabAt(i).view;
        }
        assertTrue("Meetings tab shown: " + meetings, meetings != null && meetings.isShown() && meetings.isEnabled());
        meetings.performClick();
        AppRunner.run(1000);
        app.save(home);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            android.graphics.Rect seen = new android.graphics.Rect();
            View tab = tabs.getTabAt(i).view;
            assertTrue("tab shown whole: " + tabs.getTabAt(i).getText(), tab.getLocalVisibleRect(seen) && seen.width() == tab.getWidth());
        }
    }
}
