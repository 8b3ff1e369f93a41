package com.belrazo.binder.ui.meet.ring;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.notification.MEPNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 41: ann starts a meeting with the demo user; the engine's incoming-meet alert (push "MIA") rings
 *  on demo's phone: the ring screen names the caller; Accept joins the live meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetRingTest {
    /** ann starts a meeting and invites the demo user; returns the meeting board. */
    public static String startMeetWithDemo(BinderSdkImpl ann, String topic) {
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", topic);
        String board = ann.createBinder(start, null).content.getString("board_id");
        ApiRequest invite = new ApiRequest("MEET_INVITE");
        invite.setObjectId(board);
        invite.addParam("user_ids", Collections.singletonList("user-demo"));
        assertTrue(ann.createBinder(invite, null).isSuccess());
        ann.signOut();
        return board;
    }

    /** Demo signs in and taps the incoming-meet alert; the ring screen opens and names ann. */
    static Activity ring(AppRunner app, BinderSdkImpl ann, String board) {
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        // the alert as its notification carries it (the stand-in device has no push service)
        Intent alert = new Intent(home, MEPNotificationActivity.class).putExtra("auto_launch", false)
                .putExtra("action_loc_key", "MIA").putExtra("title", "Ann Baker")
                .putExtra("body", "Ann Baker is inviting you to join a meeting")
                .putExtra("session_key", ann.store().getString(board, Store.SELF, "meet_session_key"))
                .putExtra("user_id", "user-demo");
        app.launch(MEPNotificationActivity.class, alert);
        Activity ring = app.follow(1, 5000);
        app.save(ring);
        assertTrue("ring screen: " + ring, ring instanceof MeetRingActivity);
        assertEquals("Ann Baker", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());
        return ring;
    }

    @Test
    public void acceptJoinsTheMeeting() {
        BinderSdkImpl ann = new BinderSdkImpl();
        String board = startMeetWithDemo(ann, "Quick sync");
        AppRunner app = new AppRunner();
        Activity ring = ring(app, ann, board);
        com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap(ring.findViewById(R.id.btn_accept));
        Activity meet = app.follow(1, 8000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        assertTrue("ring closed", ring.isFinishing());
        assertTrue("demo in the meeting: " + Lists.ids(ann.store(), board, MeetHandler.ROSTERS),
                Lists.ids(ann.store(), board, MeetHandler.ROSTERS).contains("user-demo"));
        String people = com.belrazo.mepwl.Views.text(meet.findViewById(android.R.id.list));
        assertTrue("the grid names both: " + people, people.contains("Ann Baker") && people.contains("Demo User"));
    }
}
