package app.meet;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CalendarTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap;

/** Cleo taps the meeting in her Meetings tab; its details show its topic, agenda, host and people; deleting
 *  this meeting of the series moves the series on and keeps its rule and waiting room; then all its meetings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetDetailsTest {
    @Test
    public void detailsShowTheMeeting() {
        // the meeting repeats daily until a plain date (no time), as another calendar may write it
        Store store = new BinderSdkImpl().store();
        String ub = com.belrazo.mepsdk.calendar.ScheduleMeetTest.meet(store, "user-cleo", "Quarterly planning");
        for (String[] o : new String[][]{{store.getString("user-cleo", ub, "board_id"), Store.SELF}, {"user-cleo", ub}}) {
            store.set(o[0], o[1], "rrule", "FREQ=DAILY;UNTIL=20991231");
            store.set(o[0], o[1], "is_recurring_meet", true);
            store.set(o[0], o[1], "enable_waiting_room", true);
        }
        store.set("user-cleo", ub, "original_recurrent_meet_userboard", ub);
        AppRunner app = new AppRunner();
        tap(CalendarTest.meetingRow(app));
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);
        String texts = Views.text(details.getWindow().getDecorView());
        assertTrue("details show: " + texts, texts.contains("Quarterly planning"));
        assertTrue("agenda: " + texts, texts.contains("Goals for the next quarter"));
        assertTrue("host: " + texts, texts.contains("Ann Baker"));
        assertTrue("participants: " + texts, texts.contains("2 participants|"));
        assertTrue("repeat end: " + texts, texts.matches("(?s).*Ends: Dec 3[01], 2099.*"));
        View link = details.findViewById(R.id.layout_url_link);
        View list = details.findViewById(R.id.recyclerView);
        assertTrue("details span the screen: " + link.getWidth() + "/" + list.getWidth(), link.getWidth() > list.getWidth() / 2);

        // Cleo deletes this meeting of the series (the scope's first choice); the series keeps its rule and waiting room
        String board = store.getString("user-cleo", ub, "board_id");
        long start = store.getLong(board, Store.SELF, "scheduled_start_time");
        tap(details.findViewById(R.id.btn_delete_meet));
        AppRunner.run(500);
        AlertDialog scope = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("scope asked: " + Views.text(scope.getWindow().getDecorView()), Views.text(scope.getWindow().getDecorView()).contains("This meeting"));
        tap(scope.getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(2000);
        assertTrue("next meeting starts the series", store.getLong(board, Store.SELF, "scheduled_start_time") > start);
        assertEquals("series rule kept", "FREQ=DAILY;UNTIL=20991231", store.getString(board, Store.SELF, "rrule"));
        assertTrue("waiting room kept", store.getBoolean(board, Store.SELF, "enable_waiting_room"));

        // then she deletes all meetings of the series: her pick stays in the dialog until she confirms it
        tap(details.findViewById(R.id.btn_delete_meet));
        AppRunner.run(500);
        scope = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(Views.row(Views.find(scope.getWindow().getDecorView(), RecyclerView.class), "All meetings"));
        AppRunner.run(500);
        assertTrue("scope dialog still asks", scope.isShowing());
        tap(scope.getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(2000);
        assertFalse("series deleted", store.exists("user-cleo", ub));
    }
}
