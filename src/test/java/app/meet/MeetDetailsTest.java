package app.meet;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.TimeZone;

import app.callback.Callback;
import app.callback.MeetManager;
import app.deeplink.MeetUtils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 38: the details of a scheduled meeting show its topic, agenda and host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetDetailsTest {
    @Test
    public void detailsShowTheMeeting() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        UserBinder[] meet = new UserBinder[1];
        new MeetManager().createBinderWithOptions("Design review", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L,
                TimeZone.getDefault().getID(), null, "Mockups", false, null, 0, false, false, false, null, new Callback<UserBinder>() {
                    @Override public void onCompleted(UserBinder b) { meet[0] = b; }
                    @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
                });
        AppRunner.run(1000);
        assertNotNull("meeting scheduled", meet[0]);

        MeetUtils.openMeetHandler(home, meet[0]);
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(details.getWindow().getDecorView(), texts);
        assertTrue("details show: " + texts, texts.indexOf("Design review") >= 0);
        assertTrue("agenda: " + texts, texts.indexOf("Mockups") >= 0);
        assertTrue("participants: " + texts, texts.indexOf("1 participant|") >= 0);
        View link = details.findViewById(R.id.layout_url_link);
        View list = details.findViewById(R.id.recyclerView);
        assertTrue("details span the screen: " + link.getWidth() + "/" + list.getWidth(), link.getWidth() > list.getWidth() / 2);
    }
}
