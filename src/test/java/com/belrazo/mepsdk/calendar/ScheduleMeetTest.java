package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 37: from home the user opens the conversations, taps "+" and "Schedule Meeting", types a topic and
 *  taps Schedule; the engine holds the meeting and the home's upcoming meetings show it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleMeetTest {
    @Test
    public void scheduledMeetingShowsOnHome() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        home.findViewById(R.id.btn_all_conversations).performClick();
        Activity timeline = app.follow(1, 3000);
        timeline.findViewById(R.id.fab_home).performClick();
        AppRunner.run(300);
        app.save(timeline);
        timeline.findViewById(R.id.fab_schedule_meeting).performClick();
        Activity form = app.follow(1, 3000);

        ((EditText) form.findViewById(R.id.et_meet_title)).setText("Weekly sync");
        MaterialToolbar toolbar = form.findViewById(R.id.toolbar_schedule_meeting);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_text, 0);
        AppRunner.run(3000);
        app.save(form);

        Store store = new BinderSdkImpl().store();
        String me = new BinderSdkImpl().getUserId();
        List<String> meets = Lists.ids(store, me, MeetHandler.MEETS);
        assertEquals("meetings of the user: " + meets, 1, meets.size());
        assertEquals("Weekly sync", store.getString(me, meets.get(0), "meet_topic"));
        assertTrue("form closed", form.isFinishing());

        AppRunner.run(2000);
        app.save(home);
        StringBuilder texts = new StringBuilder();
        collect(home.findViewById(R.id.recyclerView_upcoming_meets), texts);
        assertTrue("upcoming meetings show: " + texts, texts.indexOf("Weekly sync") >= 0);
    }

    public static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
