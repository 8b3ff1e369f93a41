package notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.HomeHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;

/**
 * Job 50: the seed's e-sign request waits for the demo user, whose notification center holds "Your turn to
 * sign"; home's bell opens the center, which lists it; "Dismiss All" clears it on screen and in the engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    @Test
    public void notificationIsListedAndDismissAllClearsIt() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        Contacts.tap(home.findViewById(R.id.btn_notifications));
        Activity center = app.follow(1, 3000);
        RecyclerView list = center.findViewById(R.id.notifications_recyclerview);
        String shown = "";
        for (int t = 0; !shown.contains("NDA.pdf") && t < 50; t++, AppRunner.run(100)) {
            shown = text(list);
        }
        app.save(center);
        assertTrue("rows show: " + shown, shown.contains("Your turn to sign") && shown.contains("NDA.pdf"));
        assertEquals(center.getString(R.string.Notifications), String.valueOf(((Toolbar) center.findViewById(R.id.toolbar)).getTitle()));

        Conversations.menu(center, R.id.menu_content_library_esign_next);
        Dialog confirm = ShadowDialog.getLatestDialog();
        Contacts.tap(((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int t = 0; list.getVisibility() != View.GONE && t < 30; t++) AppRunner.run(100);
        app.save(center);
        assertEquals(View.VISIBLE, center.findViewById(R.id.action_item_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, Lists.ids(new BinderSdkImpl().store(), "user-demo", HomeHandler.NOTIFICATIONS).size());
    }
}
