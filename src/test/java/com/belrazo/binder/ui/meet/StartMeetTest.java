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
        Activity meet = com.belrazo.binder.ui.meet.participant.MeetControlsTest.startMeet(app);
        app.save(meet);

        Store store = new BinderSdkImpl().store();
        String board = com.belrazo.binder.ui.meet.participant.MeetControlsTest.liveBoard(store, "user-demo");
        assertTrue("started", store.getBoolean(board, Store.SELF, "is_meet_started"));
        assertEquals("in the meeting: " + Lists.ids(store, board, MeetHandler.ROSTERS),
                1, Lists.ids(store, board, MeetHandler.ROSTERS).size());

        assertEquals("Demo meeting", ((TextView) meet.findViewById(R.id.meet_topic)).getText().toString());
        GridView grid = meet.findViewById(android.R.id.list);
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(grid, texts);
        assertTrue("participants: " + texts, texts.indexOf("Demo User") >= 0 && texts.indexOf("Host") >= 0);
        assertTrue("no one else: " + texts, texts.indexOf("Unknown") < 0);
    }
}
