package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From home the user opens the conversations, taps "+", "Start Meeting", turns Video on and taps Start;
 *  the live meeting screen opens with the user in its participants and joins the video (my camera sent, no
 *  error shown), and the engine holds the started meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMeetTest {
    @Test
    public void meetNowOpensTheLiveMeeting() {
        // the device has given the app its camera and microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppRunner app = new AppRunner();
        Activity meet = com.belrazo.binder.ui.meet.participant.MeetControlsTest.startMeet(app, true);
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

        String error = ShadowToast.getTextOfLatestToast();
        assertTrue("no error shown: " + error, error == null || !error.startsWith("Error"));
        assertTrue("video joined, my camera sent", LiveMeetManager.getInstance().isVideoJoined()
                && LiveMeetManager.getInstance().isVideoPublishing());
    }
}
