package com.belrazo.mepsdk.waiting;

import android.app.Activity;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;
import com.belrazo.mepwl.anonymous.AnonymousJoinTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import api.ApiRequest;
import api.ResponseData;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Waiting room: ann starts her meeting with a waiting room (seed.json: Town hall) and watches its waiting
 *  list on her own device; a guest opens its link on the welcome screen, gives a name and waits; ann admits the
 *  guest as her app does, and the guest's screen leaves the waiting room for the meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaitingRoomTest {
    @Test
    public void hostAdmitsTheWaitingGuest() throws Exception {
        BinderSdkImpl ann = new BinderSdkImpl();
        Store store = ann.store();
        String board = store.getString("user-ann", ScheduleMeetTest.meet(store, "user-ann", "Town hall"), "board_id");
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addParam("board_id", board);
        assertTrue(ann.createBinder(start, null).isSuccess());
        List<String> waiting = new ArrayList<>(); // the waiting list as ann's device hears it
        ApiRequest watch = new ApiRequest("RETRIEVE_LIST");
        watch.setClientId(board);
        watch.setSubscribe(true);
        watch.put("property", MeetHandler.WAITING_USERS);
        ann.createBinder(watch, (response, id) -> {
            for (ResponseData user : response.getContent().getList(MeetHandler.WAITING_USERS)) waiting.add(user.getString("id"));
        });
        ann.signOut();

        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        Activity form = AnonymousJoinTest.openLink(app, welcome, store.getString(board, Store.SELF, "meet_session_key"));
        AnonymousJoinTest.type(form, R.id.edit_name, "Guest Wes");
        AnonymousJoinTest.tap(form, R.id.btn_join);
        Activity room = app.follow(1, 5000);
        AppRunner.run(1000);
        app.save(room);
        assertTrue("waiting room: " + room, room instanceof WaitingRoomActivity);
        assertTrue(Views.texts(room.getWindow().getDecorView()).contains("Waiting room"));
        assertEquals("ann hears the guest wait", 1, waiting.size());

        ann.signIn("user-ann");
        ApiRequest admit = new ApiRequest("UPDATE_WAITING_USER");
        admit.setClientId(board);
        admit.put("waiting_user_status", 20);
        admit.put("waiting_users", waiting);
        assertTrue(ann.createBinder(admit, null).isSuccess());
        ann.signOut();
        Activity meet = app.follow(2, 8000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("the waiting room closes", room.isFinishing());
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        assertFalse("the live meeting stays open for the guest", meet.isFinishing());
        assertTrue("the guest in the meeting", Lists.records(store, board, MeetHandler.ROSTERS).stream()
                .anyMatch(r -> "Guest Wes".equals(r.getString("name"))));
    }
}
