package app.meet;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CalendarTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertTrue;
import static com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap;

/** Cleo taps the meeting in her Meetings tab; its details show its topic, agenda, host and people. */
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
        }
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
    }
}
