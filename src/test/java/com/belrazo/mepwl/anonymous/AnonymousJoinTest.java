package com.belrazo.mepwl.anonymous;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;
import config.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Before sign-in: ann starts a meeting; on the welcome screen someone opens its link (the one the app
 *  shares), gives a name and email and joins as a guest; the live meeting screen opens with the topic and people,
 *  the engine holds the guest, by that name and email, in the meeting, and the guest's meeting chat joins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnonymousJoinTest {
    @Test
    public void guestJoinsByLinkBeforeSignIn() throws Exception {
        String[] meet = startMeet("Open house", false);
        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        Activity next = openLink(app, welcome, meet[1]);
        assertTrue("name form: " + next, next instanceof PreJoinMeetingActivity);
        assertFalse("the name form stays open for the signed-out guest", next.isFinishing());
        type(next, R.id.edit_name, "Guest Gina");
        type(next, R.id.edit_email, "gina@example.org");
        tap(next, R.id.btn_join);
        Activity live = app.follow(2, 8000);
        AppRunner.run(3000);
        app.save(live);
        assertTrue("live meeting screen: " + live, live instanceof LiveMeetActivity);
        assertFalse("the live meeting stays open for the guest", live.isFinishing());
        BinderSdkImpl engine = new BinderSdkImpl();
        List<String> rosters = Lists.ids(engine.store(), meet[0], MeetHandler.ROSTERS);
        assertEquals("in the meeting: " + rosters, 2, rosters.size());
        assertTrue("the guest by name and email: " + rosters, rosters.stream()
                .anyMatch(id -> "Guest Gina".equals(engine.store().getString(meet[0], id, "name"))
                        && "gina@example.org".equals(engine.store().getString(meet[0], id, "email"))));
        String shown = String.join("|", Views.texts(live.getWindow().getDecorView()));
        assertTrue("topic and people on screen: " + shown, shown.contains("Open house") && shown.contains("Guest Gina"));
        assertNotNull("the guest's meeting chat joined", LiveMeetManager.getInstance().getChatProvider());
    }

    /** Ann (the stand-in engine's user-ann) starts a meeting now: {board id, meeting key}. */
    static String[] startMeet(String topic, boolean password) {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        ApiRequest start = new ApiRequest("START_MEET");
        start.addArg("topic", topic);
        api.ResponseData started = ann.createBinder(start, null).content;
        String board = started.getString("board_id");
        if (password) {
            ApiRequest update = new ApiRequest("UPDATE_MEET");
            update.setObjectId(board);
            update.addParam("is_password_protected", true);
            assertTrue(ann.createBinder(update, null).isSuccess());
        }
        ann.signOut();
        return new String[]{board, started.getString("meet_key")};
    }

    /** The system opens the meeting link the app hands out (AppConfig.buildMeetUrl, as the meeting details
     *  share it) by the manifest's filters; the link screens close and {@code from} comes back; returns the
     *  screen the join then opens. */
    public static Activity openLink(AppRunner app, Activity from, String key) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.buildMeetUrl(key, "demo.localhost")));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = from.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes the link " + link.getData(), target);
        app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), link);
        app.follow(2, 5000);
        assertTrue("link screen closes", app.screens.get(app.screens.size() - 1).isFinishing());
        Instrumentation back = InstrumentationRegistry.getInstrumentation();
        back.callActivityOnPause(from);
        back.callActivityOnResume(from);
        app.screens.add(from);
        Activity next = app.follow(1, 5000);
        app.save(next);
        return next;
    }

    public static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        assertTrue("field shown: " + a.getResources().getResourceEntryName(id), field.isShown() && field.isEnabled());
        field.setText(text);
    }

    public static void tap(Activity a, int id) {
        View button = a.findViewById(id);
        assertTrue("control shown: " + a.getResources().getResourceEntryName(id), button.isShown() && button.isEnabled());
        button.performClick();
    }
}
