package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Contacts.tap;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.withText;

/** After sign-in the home screen lists the demo user's conversations and clients (seeded in the stand-in engine);
 *  the call of the client Erin's row, in the whole list and on home, rings Erin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    @Test
    public void homeShowsTheUsersConversations() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        AppRunner.run(2000);
        app.save(home);
        RecyclerView list = home.findViewById(R.id.recyclerView_projects);
        for (int t = 0; list.getAdapter().getItemCount() < 2 && t < 50; t++) AppRunner.run(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_projects).getVisibility());
        assertTrue("binders listed: " + list.getAdapter().getItemCount(), list.getAdapter().getItemCount() >= 2);
        String shown = text(list);
        assertTrue("rows show: " + shown, shown.contains("Welcome to Demo Org") && shown.contains("Project Kickoff"));
        TextView group = withText(home.findViewById(R.id.recyclerView_conversations), "General");
        assertTrue("group conversation's name on screen", group != null && group.getGlobalVisibleRect(new Rect()));
        // nothing unread in the seed: no badge shows a count; the sign-in's progress box is gone
        for (RecyclerView rows : new RecyclerView[] {list, home.findViewById(R.id.recyclerView_conversations)}) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                assertTrue("badge shown: " + text(rows.getChildAt(i)), !rows.getChildAt(i).findViewById(R.id.tv_unread_count).isShown());
            }
        }
        for (Activity done : app.screens) { // Android destroys the screens that finished (the sign-in screen)
            if (done.isFinishing() && !done.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(done);
        }
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue("progress box showing", box == null || !box.isShowing());
        // the client Erin on home; her row's chat opens their conversation
        RecyclerView clients = home.findViewById(R.id.recyclerView_relations);
        for (int t = 0; !text(clients).contains("Erin") && t < 50; t++) AppRunner.run(100);
        app.save(home);
        assertEquals("Clients", text(home.findViewById(R.id.tv_relations_title)).replace("|", ""));
        Activity chat = chatOpensErinsConversation(app, row(clients, "Erin Hale"));
        // View all: the whole list names each row, the client and the conversations listed without a relation
        chat.onBackPressed();
        AppRunner.run(1000);
        tap(home.findViewById(R.id.btn_all_relations));
        RecyclerView all = app.follow(1, 5000).findViewById(R.id.recyclerView);
        for (int t = 0; all.getAdapter().getItemCount() < 2 && t < 50; t++) AppRunner.run(100);
        assertTrue("Erin listed", row(all, "Erin Hale") != null);
        for (int i = 0; i < all.getAdapter().getItemCount(); i++) {
            all.scrollToPosition(i);
            AppRunner.run(100);
            assertTrue("row " + i + " named", text(all.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_member_name)).length() > 1);
        }
        // the list's call rings Erin; Leave (confirmed) ends it; back on home, the call of Erin's row rings her too;
        // home's Meetings list neither call once left; left unanswered, Erin's call no longer rings (cancelled)
        int ringing = rung("user-erin", "user-demo");
        leaves(callRings(app, all, "Erin Hale", "user-erin", "user-demo"), home);
        assertEquals("Erin's unanswered calls from demo", ringing, rung("user-erin", "user-demo"));
        ((Activity) all.getContext()).onBackPressed();
        AppRunner.run(1000);
        leaves(callRings(app, clients, "Erin Hale", "user-erin", "user-demo"), home);
    }

    /** Leave (confirmed) on the call screen closes it; home's Meetings don't list the call. */
    private static void leaves(Activity call, Activity home) {
        tap(call.findViewById(R.id.btn_meet_leave));
        AppRunner.run(300);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        for (int t = 0; !call.isFinishing() && t < 20; t++) AppRunner.run(200);
        AppRunner.run(1000);
        String meets = text(home.findViewById(R.id.layout_upcoming_meets));
        assertTrue("meetings show: " + meets, !meets.contains("Demo meeting"));
    }

    /** Taps the call of the relation's row named {@code name}: the call screen opens on the caller's side, calling
     *  that person, and the engine rings the callee (one more incoming, not yet answered call from the caller in the
     *  callee's call log: what the callee's ring screen shows and answers). */
    static Activity callRings(AppRunner app, RecyclerView list, String name, String callee, String caller) {
        int rung = rung(callee, caller);
        tap(row(list, name).findViewById(R.id.btn_member_call));
        Activity call = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(call);
        assertTrue("call screen, got " + call, call instanceof LiveMeetActivity);
        assertTrue("call screen shows: " + text(call.getWindow().getDecorView()), text(call.getWindow().getDecorView()).contains(name + "|Calling"));
        assertEquals(callee + " rung by " + caller, rung + 1, rung(callee, caller));
        return call;
    }

    private static int rung(String callee, String caller) {
        Store store = new BinderSdkImpl().store();
        int n = 0;
        for (String log : Lists.ids(store, callee, MeetHandler.CALL_LOGS)) {
            if (store.getLong(callee, log, "type") == 20 && store.getLong(callee, log, "status") == 100 && caller.equals(store.getString(callee, log, "peer_user_id"))) n++;
        }
        return n;
    }

    /** Taps the chat of a relation's row; the conversation screen opens on demo's and Erin's conversation. */
    static Activity chatOpensErinsConversation(AppRunner app, View row) {
        tap(row.findViewById(R.id.btn_member_chat));
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        assertEquals("board-erin", ((UserBinderVO) Parcels.unwrap(chat.getIntent().getParcelableExtra(UserBinderVO.NAME))).toUserBinder().getBoardId());
        return chat;
    }
}
