package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** Job 15: a client (a user who cannot start internal work) signs in and gets the tabbed home with their conversations. */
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
        String shown = texts(home.findViewById(R.id.timeline_binder_list));
        assertTrue("rows show: " + shown, shown.contains("Cleo Evans Onboarding"));
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
