package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;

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

/** Job 39: from home the user opens the conversations, taps "+", "Start Meeting" and Start; the live meeting
 *  screen opens with the user in its participants, and the engine holds the started meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMeetTest {
    @Test
    public void meetNowOpensTheLiveMeeting() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        home.findViewById(R.id.btn_all_conversations).performClick();
        Activity timeline = app.follow(1, 3000);
        timeline.findViewById(R.id.fab_home).performClick();
        AppRunner.run(300);
        timeline.findViewById(R.id.fab_start_meeting).performClick();
        Activity meetNow = app.follow(1, 3000);
        shadowOf(meetNow).clickMenuItem(R.id.menu_start);
        Activity meet = app.follow(1, 5000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);

        Store store = new BinderSdkImpl().store();
        String me = new BinderSdkImpl().getUserId();
        List<String> meets = Lists.ids(store, me, MeetHandler.MEETS);
        assertEquals("meetings of the user: " + meets, 1, meets.size());
        String board = store.getString(me, meets.get(0), "board_id");
        assertTrue("started", store.getBoolean(board, Store.SELF, "is_meet_started"));
        assertEquals("in the meeting: " + Lists.ids(store, board, MeetHandler.ROSTERS),
                1, Lists.ids(store, board, MeetHandler.ROSTERS).size());

        assertEquals("Meet: Demo", ((TextView) meet.findViewById(R.id.meet_topic)).getText().toString());
        GridView grid = meet.findViewById(android.R.id.list);
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(grid, texts);
        assertTrue("participants: " + texts, texts.indexOf("Demo User") >= 0 && texts.indexOf("Host") >= 0);
        assertTrue("no one else: " + texts, texts.indexOf("Unknown") < 0);
    }
}
