package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A meeting the demo user scheduled before signing in shows in home's upcoming meetings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMeetingsTest {
    @Test
    public void homeListsTheUpcomingMeetings() {
        BinderSdkImpl engine = new BinderSdkImpl();
        engine.signIn("user-demo");
        long start = System.currentTimeMillis() + 24 * 3600000L;
        ApiRequest schedule = new ApiRequest("SCHEDULE_MEET");
        schedule.addArg("topic", "Budget review");
        schedule.addArg("scheduled_start_time", start);
        schedule.addArg("scheduled_end_time", start + 3600000L);
        assertTrue(engine.createBinder(schedule, null).isSuccess());
        engine.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        app.save(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_upcoming_meets).getVisibility());
        RecyclerView meets = home.findViewById(R.id.recyclerView_upcoming_meets);
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(meets, texts);
        assertTrue("meetings show: " + texts, texts.indexOf("Budget review") >= 0);
    }
}
