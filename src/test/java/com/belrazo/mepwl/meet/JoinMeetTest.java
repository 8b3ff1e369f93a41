package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertTrue;

/** Job 40: ann starts a meeting; the demo user opens its join link and is in the live meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinMeetTest {
    @Test
    public void joinLinkOpensTheLiveMeeting() {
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
        Uri link = Uri.parse("https://demo.localhost/web?action=join&sessioncode=" + key);
        app.launch(HandleJoinMeetActivity.class, new Intent(home, HandleJoinMeetActivity.class).putExtra("arg_uri", link));
        app.follow(1, 5000);
        assertTrue("link screen closes", app.screens.get(app.screens.size() - 1).isFinishing());
        // the link screen closes and home comes back, which runs the queued join
        Instrumentation back = InstrumentationRegistry.getInstrumentation();
        back.callActivityOnPause(home);
        back.callActivityOnResume(home);
        app.screens.add(home);
        Activity meet = app.follow(3, 8000);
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
