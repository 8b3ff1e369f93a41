package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Another account: erin (a client: the switcher is on her account page) and dana are signed in, dana
 *  active; ann's meeting alert for erin arrives as a push (FCMService) and rings on the multi-account ring screen;
 *  Accept switches to erin and joins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiAccountRingTest {
    @Test
    public void alertForTheOtherAccountRingsAndAcceptSwitchesAndJoins() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", "Partner call");
        String board = ann.createBinder(start, null).content.getString("board_id");
        ApiRequest invite = new ApiRequest("MEET_INVITE");
        invite.setObjectId(board);
        invite.addParam("user_ids", Collections.singletonList("user-erin"));
        assertTrue(ann.createBinder(invite, null).isSuccess());
        ann.signOut();

        AppRunner app = new AppRunner();
        Activity home = AddAccountTest.addAccount(app, AddAccountTest.signInAsErin(app), "acme.localhost", "dana@example.com", "Dana1234");
        assertEquals("user-dana", new BinderSdkImpl().getUserId());
        AppRunner.run(1000);
        // erin's alert arrives as a push and rings
        Activity ring = com.belrazo.binder.ui.meet.ring.MeetRingTest.alert(app, home,
                ann.store().getString(board, Store.SELF, "meet_session_key"), "user-erin");
        app.save(ring);
        assertTrue("ring screen: " + ring, ring instanceof MultiMeetRingActivity);
        assertEquals("Partner call", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());

        com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap(ring.findViewById(R.id.btn_accept));
        Activity meet = app.follow(3, 15000);
        AppRunner.run(3000);
        app.save(meet);
        assertEquals("switched to erin", "user-erin", new BinderSdkImpl().getUserId());
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        assertTrue("erin in the meeting: " + Lists.ids(ann.store(), board, MeetHandler.ROSTERS),
                Lists.ids(ann.store(), board, MeetHandler.ROSTERS).contains("user-erin"));
        // the engine is shared by the tests of this run
        Store store = ann.store();
        store.set(store.findObject("account", "user_id", "user-dana"), Store.SELF, "status", "LOGGED_OUT");
    }
}
