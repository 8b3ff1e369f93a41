package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.AcdChannelListFragment;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 56: the org's office is closed today (a special day). A client opens the live-chat channel -> the chat
 * says it is closed -> "View office hours" lists the week -> "leave a message" -> topic and message -> Send:
 * the engine holds her message in the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaveMessageTest {
    @Test
    public void clientLeavesAMessageWhileTheOfficeIsClosed() {
        Store store = new BinderSdkImpl().store();
        store.set("org-demo", Store.SELF, "group_caps", "{\"enable_acd\": true}");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        StringBuilder week = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            week.append(d == 0 ? "" : ",").append("{\"day_of_week\": \"").append(d).append("\", \"is_close\": ")
                    .append(d == 0 || d == 6).append(", \"start_time\": \"09:00\", \"end_time\": \"17:00\"}");
        }
        store.set("org-demo", Store.SELF, "office_hour", "{\"weekdays\": [" + week + "], \"special_days\": [{\"date\": \""
                + day.format(new Date()) + "\", \"is_close\": true}]}");
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(2000);
        DimenUtil.startFragment(home, BinderNavigator.getActivityClass(8), AcdChannelListFragment.class.getName(),
                null, AcdChannelListFragment.TAG);
        Activity channels = app.follow(1, 5000);
        AppRunner.run(2000);
        ((RecyclerView) channels.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        AppRunner.run(2000);
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        assertEquals(chat.getString(R.string.currently_closed_try_again), ((TextView) chat.findViewById(R.id.acd_status_msg)).getText().toString());

        chat.findViewById(R.id.btn_view_office_hours).performClick();
        Activity hours = app.follow(1, 5000);
        AppRunner.run(1000);
        app.save(hours);
        RecyclerView days = hours.findViewById(R.id.rvHours);
        assertEquals(7, days.getAdapter().getItemCount());
        View today = days.getChildAt(0);
        assertEquals(View.VISIBLE, today.findViewById(R.id.tv_today_indicator).getVisibility());
        assertEquals(hours.getString(R.string.Label_Special_Hours, hours.getString(R.string.Office_Closed)),
                ((TextView) today.findViewById(R.id.tv_subtitle)).getText().toString());

        TextView link = hours.findViewById(R.id.tv_subtitle);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Activity message = app.follow(1, 5000);
        AppRunner.run(1000);
        ((EditText) message.findViewById(R.id.et_message_topic)).setText("Billing question");
        ((EditText) message.findViewById(R.id.et_message_desc)).setText("Please call me back tomorrow");
        app.save(message);
        ((Toolbar) message.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_leave_message_send, 0);
        AppRunner.run(5000);
        assertTrue("message screen closes", message.isFinishing());

        String left = null;
        for (String board : store.objectIds("board")) {
            if (store.getLong(board, Store.SELF, "routing_channel") == 2 && store.getLong(board, Store.SELF, "acd_sr_status") == 60) {
                for (String todo : Lists.ids(store, board, "todos")) {
                    left = store.getString(board, todo, "name") + " / " + store.getString(board, todo, "note");
                }
            }
        }
        assertTrue("engine holds the message, got " + left, left != null && left.startsWith("Billing question / Client Name: ")
                && left.endsWith("Please call me back tomorrow"));
    }
}
