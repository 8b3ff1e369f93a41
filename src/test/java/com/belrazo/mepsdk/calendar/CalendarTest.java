package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.TimeZone;

import app.callback.Callback;
import app.callback.MeetManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: a meeting scheduled for tomorrow is listed by the calendar of meetings at its time,
 *  with its host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {
    @Test
    public void calendarListsTheScheduledMeeting() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        UserBinder[] meet = new UserBinder[1];
        new MeetManager().createBinderWithOptions("Budget review", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L,
                TimeZone.getDefault().getID(), null, "", false, null, 0, false, false, false, null, new Callback<UserBinder>() {
                    @Override public void onCompleted(UserBinder b) { meet[0] = b; }
                    @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
                });
        AppRunner.run(1000);
        assertNotNull("meeting scheduled", meet[0]);

        DimenUtil.showFragmentInStackWithArgs(home, MXStackActivity.class, CalendarFragment.class, new Bundle());
        Activity calendar = app.launch(MXStackActivity.class, shadowOf(home).getNextStartedActivity());
        AppRunner.run(2000);
        app.save(calendar);
        RecyclerView list = calendar.findViewById(R.id.list_meet);
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(list, texts);
        assertTrue("calendar shows: " + texts, texts.indexOf("Budget review") >= 0);
        assertTrue("host shown: " + texts, texts.indexOf("Demo") >= 0);
        assertTrue("at its time: " + texts, texts.indexOf("10:00") >= 0);
    }
}
