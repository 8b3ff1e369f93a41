package com.belrazo.mepwl.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push about a new message in one of the user's conversations shows a notification;
 *  tapping it opens that conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest {
    @Test
    public void messagePushShowsANotificationThatOpensTheConversation() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);

        Map<String, String> data = new HashMap<>();
        data.put("loc_key", "BCM");
        data.put("arg1", "Project Kickoff");
        data.put("body", "Ann: the agenda is ready");
        data.put("chat_id", "board-project");
        data.put("user_id", "user-demo");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data, null));

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Project Kickoff", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: the agenda is ready", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        app.launch(com.belrazo.mepwl.notification.MEPNotificationActivity.class, tap);
        Activity chat = app.follow(1, 5000);
        assertTrue("the conversation opens, got " + chat, chat instanceof OpenChat.ChatActivity);

        // two calls ring at once: Accept on each call's notification joins that call's meeting
        FCMService service = Robolectric.setupService(FCMService.class);
        for (String key : new String[]{"111", "222"}) {
            Map<String, String> call = new HashMap<>();
            call.put("action_loc_key", "MIA");
            call.put("session_key", key);
            call.put("user_id", "user-demo");
            call.put("title", "Ann Baker");
            call.put("body", "Ann is calling you");
            service.onMessageReceived(new RemoteMessage(call, null));
        }
        for (String key : new String[]{"111", "222"}) {
            Notification ring = shadowOf(manager).getNotification(key, Integer.parseInt(key));
            Intent[] accept = shadowOf(ring.actions[0].actionIntent).getSavedIntents();
            assertEquals("Accept of call " + key, key, accept[accept.length - 1].getStringExtra("meetId"));
        }
    }
}
