package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Contacts.tap;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The office is closed (seed.json: org-harbor, live chat on, every weekday closed; office hours are the
 * org's). Its client Faye taps the channel on home -> the chat says it is closed -> "View office hours" lists the
 * week -> "leave a message" -> topic and message -> Send: the engine holds her message in the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaveMessageTest {
    @Test
    public void clientLeavesAMessageWhileTheOfficeIsClosed() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "harbor.localhost", "faye@example.com", "Faye1234");
        Activity home = app.followTo(DashboardActivity.class, 10000);
        RecyclerView rows = home.findViewById(R.id.recyclerView_acd);
        for (int t = 0; !text(rows).contains("Appointments") && t < 50; t++) AppRunner.run(100);
        app.save(home);
        assertTrue("closed channel offers a message: " + text(rows), text(rows).contains("Appointments|Leave a message"));
        tap(row(rows, "Appointments"));
        Activity chat = app.follow(1, 5000);
        TextView status = chat.findViewById(R.id.acd_status_msg);
        for (int t = 0; !status.isShown() && t < 30; t++) AppRunner.run(100);
        app.save(chat);
        assertEquals(chat.getString(R.string.currently_closed_try_again), status.getText().toString());

        tap(chat.findViewById(R.id.btn_view_office_hours));
        Activity hours = app.follow(1, 5000);
        AppRunner.run(500);
        app.save(hours);
        RecyclerView days = hours.findViewById(R.id.rvHours);
        assertEquals(7, days.getAdapter().getItemCount());
        View today = days.getChildAt(0);
        assertEquals(View.VISIBLE, today.findViewById(R.id.tv_today_indicator).getVisibility());
        assertEquals(hours.getString(R.string.Office_Closed), ((TextView) today.findViewById(R.id.tv_subtitle)).getText().toString());

        TextView link = hours.findViewById(R.id.tv_subtitle);
        assertTrue("link shown", link.isShown() && link.isEnabled());
        Layout layout = link.getLayout();
        int at = link.getText().toString().indexOf("leave a message") + 2;
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at), y = link.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(at)) - 4;
        long now = SystemClock.uptimeMillis();
        link.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Activity message = app.follow(1, 5000);
        AppRunner.run(500);
        ((EditText) message.findViewById(R.id.et_message_topic)).setText("Appointment question");
        ((EditText) message.findViewById(R.id.et_message_desc)).setText("Please call me back tomorrow");
        AppRunner.run(300);
        app.save(message);
        tap(message.findViewById(R.id.menu_leave_message_send));
        for (int t = 0; !message.isFinishing() && t < 30; t++) AppRunner.run(100);
        assertTrue("message screen closes", message.isFinishing());

        String left = null;
        for (String board : store.objectIds("board")) {
            if (store.getLong(board, Store.SELF, "routing_channel") == 6 && store.getLong(board, Store.SELF, "acd_sr_status") == 60) {
                for (String todo : Lists.ids(store, board, "todos")) {
                    left = store.getString(board, todo, "name") + " / " + store.getString(board, todo, "note");
                }
            }
        }
        assertTrue("engine holds the message, got " + left, left != null && left.startsWith("Appointment question / Client Name: ")
                && left.endsWith("Please call me back tomorrow"));
    }
}
