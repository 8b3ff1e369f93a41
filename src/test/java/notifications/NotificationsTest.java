package notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.notification.MEPNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.HomeHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.text;

/**
 * Job 50: Ann gives the demo user a to-do; tapping the push opens the notification center, which
 * lists it; "Dismiss All" clears it on screen and in the engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    @Test
    public void notificationIsListedAndDismissAllClearsIt() {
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
        Intent push = new Intent(home, MEPNotificationActivity.class).putExtra("user_id", "user-demo").putExtra("loc_key", "GIM");
        app.launch(MEPNotificationActivity.class, push);
        Activity center = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(center);
        RecyclerView list = center.findViewById(R.id.notifications_recyclerview);
        String shown = "";
        for (int t = 0; !shown.contains("Review the budget") && t < 50; t++, AppRunner.run(100)) {
            shown = text(list);
        }
        assertTrue("rows show: " + shown, shown.contains("To-do assigned to you") && shown.contains("Review the budget"));
        assertEquals(center.getString(R.string.Notifications), String.valueOf(((Toolbar) center.findViewById(R.id.toolbar)).getTitle()));

        shadowOf(center).clickMenuItem(R.id.menu_content_library_esign_next);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(2000);
        app.save(center);
        assertEquals(View.VISIBLE, center.findViewById(R.id.action_item_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, Lists.ids(ann.store(), "user-demo", HomeHandler.NOTIFICATIONS).size());
    }
}
