package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap;

/** The client Cleo opens her Meetings tab: the meeting Ann invited her to (seed.json: tomorrow at
 *  10:00) is listed at its time, with its host; tapping it opens its details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {
    @Test
    public void calendarListsTheMeetingAndOpensIt() {
        AppRunner app = new AppRunner();
        View row = meetingRow(app);
        String texts = Views.text(row);
        assertTrue("host shown: " + texts, texts.contains("Ann"));
        assertTrue("host's full name: " + texts, texts.contains("Ann Baker"));
        assertTrue("at its time: " + texts, texts.contains("10:00"));
        tap(row);
        Activity details = app.follow(1, 3000);
        AppRunner.run(1000);
        assertTrue("details open: " + Views.text(details.getWindow().getDecorView()),
                Views.text(details.getWindow().getDecorView()).contains("Quarterly planning"));
    }

    /** Signs in as Cleo and opens her Meetings tab; returns the row of the seed's meeting. */
    public static View meetingRow(AppRunner app) {
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        TabLayout.Tab meetings = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Meetings".contentEquals(String.valueOf(tabs.getTabAt(i).getText()))) meetings = tabs.getTabAt(i);
        }
        assertNotNull("Meetings tab", meetings);
        tap(meetings.view);
        View row = null;
        for (int t = 0; row == null && t < 20; t++) {
            AppRunner.run(250);
            RecyclerView list = home.findViewById(R.id.list_meet);
            row = list == null ? null : Views.row(list, "Quarterly planning");
        }
        app.save(home);
        assertNotNull("the calendar lists the meeting", row);
        return row;
    }
}
