package notifications;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;
import com.belrazo.mepwl.fcm.FCMService;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.text;

/**
 * Ann gives the demo user a to-do; the push about it shows a notification, and tapping it opens the
 * notification center, which lists the to-do; tapping its row opens the to-do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    @Test
    public void pushOpensTheCenterAndItsRowOpensTheTodo() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest create = new ApiRequest("CREATE_TODO");
        create.setObjectId("board-general");
        create.addArg("name", "Review the budget");
        String todoId = ann.createBinder(create, null).content.getString("todo_id");
        ApiRequest assign = new ApiRequest("ASSIGN_TODO");
        assign.setObjectId("board-general");
        assign.setItemId(todoId);
        assign.addArg("assignee_user_id", "user-demo");
        assertTrue(ann.createBinder(assign, null).isSuccess());
        ann.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);

        // the push the server sends for it, delivered to the app's messaging service
        Map<String, String> data = new HashMap<>();
        data.put("loc_key", "GIM");
        data.put("arg1", "General");
        data.put("body", "Ann Baker assigned you a to-do: Review the budget");
        data.put("user_id", "user-demo");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data, null));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Ann Baker assigned you a to-do: Review the budget",
                String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // tapping the notification
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        app.launch(MEPNotificationActivity.class, tap);
        Activity center = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(center);
        RecyclerView list = center.findViewById(R.id.notifications_recyclerview);
        assertNotNull("notification center, got " + center, list);
        String shown = "";
        for (int t = 0; !shown.contains("Review the budget") && t < 50; t++, AppRunner.run(100)) {
            shown = text(list);
        }
        assertTrue("rows show: " + shown, shown.contains("To-do assigned to you") && shown.contains("Review the budget"));
        assertEquals(center.getString(R.string.Notifications), String.valueOf(((Toolbar) center.findViewById(R.id.toolbar)).getTitle()));

        // tapping the row opens the to-do
        Conversations.tap(Views.row(list, "Review the budget"));
        Activity opened = app.follow(2, 5000);
        AppRunner.run(2000);
        app.save(opened);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue("no error dialog", error == null || !error.isShowing());
        assertTrue("the to-do shows: " + Views.text(opened.getWindow().getDecorView()),
                Views.withText(opened.getWindow().getDecorView(), "Review the budget") != null);
    }
}
