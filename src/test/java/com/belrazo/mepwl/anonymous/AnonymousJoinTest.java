package com.belrazo.mepwl.anonymous;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 40, before sign-in: ann starts a meeting; on the welcome screen someone opens its join link, types a
 *  name and joins as a guest; the live meeting screen opens and the engine holds the guest, by that name, in the
 *  meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnonymousJoinTest {
    @Test
    public void guestJoinsByLinkBeforeSignIn() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", "Open house");
        api.ResponseData started = ann.createBinder(start, null).content;
        String board = started.getString("board_id");
        String key = started.getString("meet_key");
        ann.signOut();

        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        Uri link = Uri.parse("https://demo.localhost/web?action=join&sessioncode=" + key);
        app.launch(HandleJoinMeetActivity.class, new Intent(welcome, HandleJoinMeetActivity.class).putExtra("arg_uri", link));
        app.follow(1, 5000);
        assertTrue("link screen closes", app.screens.get(app.screens.size() - 1).isFinishing());
        // the link screen closes and the welcome screen comes back, which runs the queued join
        Instrumentation back = InstrumentationRegistry.getInstrumentation();
        back.callActivityOnPause(welcome);
        back.callActivityOnResume(welcome);
        app.screens.add(welcome);
        Activity next = app.follow(1, 5000);
        app.save(next);
        assertTrue("name form: " + next, next instanceof PreJoinMeetingActivity);
        ((EditText) next.findViewById(R.id.edit_name)).setText("Guest Gina");
        next.findViewById(R.id.btn_join).performClick();
        Activity meet = app.follow(2, 8000);
        AppRunner.run(3000);
        app.save(meet);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        List<String> rosters = Lists.ids(ann.store(), board, MeetHandler.ROSTERS);
        assertEquals("in the meeting: " + rosters, 2, rosters.size());
        assertTrue("the guest by name: " + rosters, rosters.stream()
                .anyMatch(id -> "Guest Gina".equals(ann.store().getString(board, id, "name"))));
    }
}
