package com.belrazo.mepsdk.waiting;

import android.app.Activity;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.anonymous.AnonymousJoinTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import api.ApiRequest;
import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 40, waiting room: ann starts a meeting with a waiting room; demo opens its link and waits; ann admits
 *  demo, who is then in the meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaitingRoomTest {
    @Test
    public void hostAdmitsTheWaitingUser() throws Exception {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", "Town hall");
        api.ResponseData started = ann.createBinder(start, null).content;
        String board = started.getString("board_id");
        String key = started.getString("meet_key");
        ApiRequest waiting = new ApiRequest("UPDATE_MEET");
        waiting.setObjectId(board);
        waiting.addParam("enable_waiting_room", true);
        assertTrue(ann.createBinder(waiting, null).isSuccess());
        ann.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        // the system opens the meeting's link; the link screens close; home comes back and runs the queued join
        Activity room = AnonymousJoinTest.openLink(app, home, key);
        List<String> waitingUsers = Lists.ids(ann.store(), board, MeetHandler.WAITING_USERS);
        assertTrue("waiting room: " + room + " waiting=" + waitingUsers, room instanceof WaitingRoomActivity);
        assertEquals(1, waitingUsers.size());

        // the host admits demo (on the engine the app is connected to, so its list update reaches the app)
        BinderSdkImpl engine = (BinderSdkImpl) LoggerProvider.getInstance();
        engine.signIn("user-ann");
        ApiRequest admit = new ApiRequest("UPDATE_WAITING_USER");
        admit.setObjectId(board);
        admit.addParam("waiting_user_status", 20);
        admit.addParam("waiting_users", waitingUsers);
        assertTrue(engine.createBinder(admit, null).isSuccess());
        engine.signIn("user-demo");
        Activity meet = app.follow(2, 8000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        assertTrue("demo in the meeting", Lists.ids(ann.store(), board, MeetHandler.ROSTERS).contains("user-demo"));
    }
}
