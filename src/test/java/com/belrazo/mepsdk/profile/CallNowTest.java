package com.belrazo.mepsdk.profile;

import android.app.Activity;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts -> Ann's page -> call: an instant meeting with Ann starts (live meeting; Ann invited). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallNowTest {
    @Test
    public void callFromAContactsPageStartsAMeetingWithThem() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity profile = Contacts.openPage(app, home, "Ann");
        AppRunner.run(1000);
        app.save(profile);
        assertTrue("contact page: " + profile, profile instanceof ProfileDetailsActivity);
        com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap(profile.findViewById(R.id.profile_detail_misc_call));
        Activity callNow = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(callNow);
        assertEquals("the code names no title, so not the app's name either", "", com.belrazo.mepwl.Views.title(callNow.findViewById(R.id.tool_bar)));
        com.belrazo.binder.ui.meet.participant.MeetControlsTest.tapMenu(callNow, R.id.menu_start);
        Activity meet = app.follow(1, 5000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);

        Store store = new BinderSdkImpl().store();
        String board = com.belrazo.binder.ui.meet.participant.MeetControlsTest.liveBoard(store, "user-ann");
        assertTrue("demo hosts it", store.getBoolean(board, "user-demo", "is_host"));
    }
}
