package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** From home the user opens the conversations, taps "+" and "Schedule Meeting", types a topic and
 *  taps Schedule; the engine holds the meeting and the home's upcoming meetings show it. Tapping it there opens
 *  its details; Edit opens the meeting's form, a changed topic is saved and the details show it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleMeetTest {
    @Test
    public void scheduledMeetingShowsOnHomeAndIsEdited() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        tap(home.findViewById(R.id.btn_all_conversations));
        Activity timeline = app.follow(1, 3000);
        tap(timeline.findViewById(R.id.fab_home));
        AppRunner.run(300);
        tap(timeline.findViewById(R.id.fab_schedule_meeting));
        Activity form = app.follow(1, 3000);

        ((EditText) form.findViewById(R.id.et_meet_title)).setText("Weekly sync");
        app.save(form);
        String shown = Views.text(form.getWindow().getDecorView());
        assertTrue("words, not names: " + shown, !shown.contains("Msg ") && !shown.contains("Flow msg"));
        tapMenu(form.findViewById(R.id.toolbar_schedule_meeting), R.id.menu_item_text);
        AppRunner.run(3000);

        Store store = new BinderSdkImpl().store();
        String ub = meet(store, "user-demo", "Weekly sync");
        assertNotNull("the engine holds the meeting", ub);
        assertTrue("form closed", form.isFinishing());

        RecyclerView upcoming = home.findViewById(R.id.recyclerView_upcoming_meets);
        View row = null;
        for (int t = 0; row == null && t < 20; t++, AppRunner.run(200)) {
            row = Views.row(upcoming, "Weekly sync");
        }
        assertNotNull("upcoming meetings show: " + Views.text(upcoming), row);
        tap(row);
        Activity details = app.follow(1, 3000);
        AppRunner.run(1000);
        TextView edit = details.findViewById(R.id.btn_action_1);
        assertEquals("Edit", String.valueOf(edit.getText()));
        tap(edit);
        Activity editForm = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(editForm);
        assertEquals("Weekly sync", ((EditText) editForm.findViewById(R.id.et_meet_title)).getText().toString());
        String form2 = Views.text(editForm.getWindow().getDecorView());
        assertTrue("the edit form shows words: " + form2, form2.contains("Edit Meeting") && form2.contains("Starts")
                && !form2.contains("Switch ") && !form2.contains("Msg "));

        EditText title = editForm.findViewById(R.id.et_meet_title);
        assertTrue("topic editable", title.isShown() && title.isEnabled());
        title.setText("Weekly sync moved");
        tapMenu(editForm.findViewById(R.id.toolbar_meeting_edit), R.id.menu_item_text);
        for (int t = 0; !editForm.isFinishing() && t < 20; t++) AppRunner.run(200);
        assertTrue("edit form closed", editForm.isFinishing());
        assertEquals("the engine holds the change", "Weekly sync moved", store.getString("user-demo", ub, "meet_topic"));
        String shownNow = "";
        for (int t = 0; !shownNow.contains("Weekly sync moved") && t < 20; t++, AppRunner.run(200)) {
            shownNow = Views.text(details.getWindow().getDecorView());
        }
        assertTrue("the details show the change: " + shownNow, shownNow.contains("Weekly sync moved"));
        app.save(details);
    }

    /** The user's meeting (a user board) with this topic, or null. */
    public static String meet(Store store, String user, String topic) {
        for (String id : Lists.ids(store, user, MeetHandler.MEETS)) {
            if (topic.equals(store.getString(user, id, "meet_topic"))) return id;
        }
        return null;
    }

    /** Taps a control the user sees: on screen, enabled and of some size. */
    public static void tap(View v) {
        assertNotNull("control", v);
        assertTrue("shown: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        assertTrue("has a size: " + v, v.getWidth() > 0 && v.getHeight() > 0);
        v.performClick();
    }

    /** Taps an action of a toolbar the user sees (shown and enabled). */
    public static void tapMenu(MaterialToolbar toolbar, int id) {
        assertTrue("toolbar shown", toolbar.isShown());
        MenuItem item = toolbar.getMenu().findItem(id);
        assertTrue("action shown and enabled: " + item, item != null && item.isVisible() && item.isEnabled());
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    public static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
