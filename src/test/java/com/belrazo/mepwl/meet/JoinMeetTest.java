package com.belrazo.mepwl.meet;

import android.app.Activity;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.anonymous.AnonymousJoinTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertTrue;

/** Ann starts a meeting; the demo user opens its join link and is in the live meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinMeetTest {
    @Test
    public void joinLinkOpensTheLiveMeeting() throws Exception {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", "Team standup");
        api.ResponseData started = ann.createBinder(start, null).content;
        String board = started.getString("board_id");
        String key = started.getString("meet_key");
        ann.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the system opens the meeting's link; the link screens close and home comes back, which runs the queued join
        AnonymousJoinTest.openLink(app, home, key);
        Activity meet = app.follow(2, 8000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        assertTrue("demo in the meeting: " + Lists.ids(ann.store(), board, MeetHandler.ROSTERS),
                Lists.ids(ann.store(), board, MeetHandler.ROSTERS).contains("user-demo"));
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(meet.findViewById(android.R.id.list), texts);
        assertTrue("participants: " + texts, texts.indexOf("Demo User") >= 0);
    }
}
