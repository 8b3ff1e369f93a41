package com.belrazo.binder.ui.meet.ring;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.fcm.FCMService;
import com.google.firebase.messaging.RemoteMessage;
import com.belrazo.mepwl.notification.MEPNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ann starts a meeting with the demo user; the engine's incoming-meet alert (push "MIA") reaches
 *  demo's phone through FCMService and rings: the ring screen names the caller; Accept joins the live meeting. */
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

    /** Demo signs in; ann's meeting alert arrives as a push; the ring screen it opens names ann. */
    static Activity ring(AppRunner app, BinderSdkImpl ann, String board) {
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        Activity ring = alert(app, home, ann.store().getString(board, Store.SELF, "meet_session_key"), "user-demo");
        assertTrue("ring screen: " + ring, ring instanceof MeetRingActivity);
        assertEquals("Ann Baker", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());
        return ring;
    }

    /** Ann's meeting-invite push (loc key MIA) for {@code userId} reaches the app through FCMService; the device
     *  shows the call notification it posts by starting its full-screen intent; returns the screen that opens. */
    public static Activity alert(AppRunner app, Activity home, String sessionKey, String userId) {
        Map<String, String> data = new HashMap<>();
        data.put("action_loc_key", "MIA");
        data.put("title", "Ann Baker");
        data.put("body", "Ann Baker is inviting you to join a meeting");
        data.put("session_key", sessionKey);
        data.put("user_id", userId);
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data, null));
        AppRunner.run(300);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification call = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.fullScreenIntent != null) call = n;
        }
        assertNotNull("the call notification is posted", call);
        assertEquals("Ann Baker", call.extras.getString(Notification.EXTRA_TITLE));
        app.launch(MEPNotificationActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent());
        Activity ring = app.follow(1, 5000);
        app.save(ring);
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
