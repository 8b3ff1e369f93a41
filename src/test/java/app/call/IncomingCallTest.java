package app.call;

import android.app.Activity;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

import api.ApiRequest;
import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 1:1 call: ann calls the signed-in demo user (a call meeting with demo invited); the engine's
 *  call log reaches the app, the incoming-call screen names ann; Accept puts demo in the call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingCallTest {
    @Test
    public void annCallsDemoWhoAccepts() throws Exception {
        AppRunner app = new AppRunner();
        app.signInAsDemo();
        AppRunner.run(2000);
        // ann places the call on the engine the app is connected to (its pushes reach the app)
        BinderSdkImpl engine = (BinderSdkImpl) LoggerProvider.getInstance();
        String board = call(engine, "user-ann", "Ann's Call", "user-demo");
        Activity ring = app.follow(1, 5000);
        app.save(ring);
        assertTrue("incoming call screen: " + ring, ring instanceof CallRingingActivity);
        assertEquals("Ann Baker", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());

        // Decline and Accept are drawn as buttons: each its own filled shape behind its word
        android.view.View decline = ring.findViewById(R.id.dialpad_floating_action_button), accept = ring.findViewById(R.id.dialpad_floating_action_button2);
        assertTrue("Decline and Accept: " + com.belrazo.mepwl.Views.text(decline) + com.belrazo.mepwl.Views.text(accept),
                "Decline|".equals(com.belrazo.mepwl.Views.text(decline)) && "Accept|".equals(com.belrazo.mepwl.Views.text(accept)));
        assertTrue("buttons have a background", decline.getBackground() != null && accept.getBackground() != null);
        com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap(accept);
        Activity call = app.follow(1, 8000);
        AppRunner.run(3000);
        app.save(call);
        assertTrue("call screen: " + call, call != ring);
        assertTrue("demo in the call: " + Lists.ids(engine.store(), board, MeetHandler.ROSTERS),
                Lists.ids(engine.store(), board, MeetHandler.ROSTERS).contains("user-demo"));
    }

    /** The requests a caller's app sends for a 1:1 call (a call meeting, the callee made a member and invited); returns its board. */
    static String call(BinderSdkImpl engine, String caller, String topic, String callee) throws Exception {
        engine.signIn(caller);
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", topic);
        start.addParam("tags", Collections.singletonList(new JSONObject().put("key", "API_MXCallFlag").put("value", "true")));
        String board = engine.createBinder(start, null).content.getString("board_id");
        ApiRequest member = new ApiRequest("BOARD_INVITE");
        member.setObjectId(board);
        member.addParam("access_type", 200);
        member.addParam("user_ids", Collections.singletonList(callee));
        member.addParam("is_meet", true);
        assertTrue(engine.createBinder(member, null).isSuccess());
        ApiRequest invite = new ApiRequest("MEET_INVITE");
        invite.setObjectId(board);
        invite.addParam("user_ids", Collections.singletonList(callee));
        engine.signIn(callee);
        assertTrue(engine.createBinder(invite, null).isSuccess());
        // the ringtone the ring screen plays (the stand-in device has no media decoder)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.meetcalling), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return board;
    }
}
