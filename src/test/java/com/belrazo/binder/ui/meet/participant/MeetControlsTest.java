package com.belrazo.binder.ui.meet.participant;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiRequest;
import app.binder.model.RosterParticipant;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;
import app.binder.client.LoggerProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host controls: demo hosts a live meeting (Video on, microphone and camera allowed), Ann and Carl join;
 *  demo, in the audio, mutes and unmutes himself with the Mute button; from the participant grid demo makes
 *  Ann presenter, mutes her, mutes all (Ann and Carl show muted) and makes Ann host; Carl then moves to the phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetControlsTest {

    static String texts(GridView grid) {
        StringBuilder texts = new StringBuilder();
        ScheduleMeetTest.collect(grid, texts);
        return texts.toString();
    }

    static int at(GridView grid, String user) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof RosterParticipant && user.equals(((RosterParticipant) item).getId())) {
                return i;
            }
        }
        throw new AssertionError(user + "'s cell: " + texts(grid));
    }

    static int annAt(GridView grid) {
        return at(grid, "user-ann");
    }

    static RosterParticipant ann(GridView grid) {
        return (RosterParticipant) grid.getItemAtPosition(annAt(grid));
    }

    /** The user's cell shows the muted microphone, and the audio engine holds the user muted. */
    static boolean mutedShown(GridView grid, String user) {
        int pos = at(grid, user);
        ImageView icon = grid.getChildAt(pos - grid.getFirstVisiblePosition()).findViewById(R.id.iv_audio_state);
        return icon.isShown() && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.audio_state_muted
                && ((RosterParticipant) grid.getItemAtPosition(pos)).isVoipMuted();
    }

    /** The user joins the live meeting from the user's own device (on the engine the app is connected to). */
    static void join(BinderSdkImpl engine, String board, String user) {
        engine.signIn(user);
        ApiRequest join = new ApiRequest("JOIN_MEET");
        join.addParam("meet_key", engine.store().getString(board, Store.SELF, "meet_session_key"));
        assertTrue(engine.createBinder(join, null).isSuccess());
        engine.signIn("user-demo");
    }

    /** Taps Ann's cell and picks the entry of the menu it opens; returns the entries offered. */
    static String pick(GridView grid, String entry) {
        int pos = annAt(grid);
        View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
        assertTrue("Ann's cell shown and enabled", cell != null && cell.isShown() && cell.isEnabled());
        grid.performItemClick(cell, pos, grid.getItemIdAtPosition(pos));
        AppRunner.run(500);
        Dialog menu = ShadowDialog.getLatestDialog();
        StringBuilder offered = new StringBuilder("|");
        ListView list = menu == null ? null : findList(menu.getWindow().getDecorView());
        assertTrue("menu: " + menu, list != null);
        ListAdapter adapter = list.getAdapter();
        int at = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String title = String.valueOf(adapter.getItem(i));
            offered.append(title).append('|');
            if (title.equals(entry)) {
                at = i;
            }
        }
        assertTrue(entry + " among " + offered, at >= 0);
        View row = list.getChildAt(at - list.getFirstVisiblePosition());
        assertTrue(entry + " shown and enabled", row != null && row.isShown() && row.isEnabled() && adapter.isEnabled(at));
        list.performItemClick(row, at, adapter.getItemId(at));
        AppRunner.run(2000);
        return offered.toString();
    }

    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The board of the user's meeting that is live. */
    public static String liveBoard(Store store, String user) {
        for (String id : Lists.ids(store, user, MeetHandler.MEETS)) {
            String board = store.getString(user, id, "board_id");
            if (store.getBoolean(board, Store.SELF, "is_meet_started") && !store.getBoolean(board, Store.SELF, "is_meet_ended")) {
                return board;
            }
        }
        throw new AssertionError("no live meeting of " + user);
    }

    /** Taps a shown, enabled action of the activity's menu. */
    public static void tapMenu(Activity a, int id) {
        android.view.MenuItem item = shadowOf(a).getOptionsMenu() == null ? null : shadowOf(a).getOptionsMenu().findItem(id);
        assertTrue("action shown and enabled: " + item, item != null && item.isVisible() && item.isEnabled());
        shadowOf(a).clickMenuItem(id);
    }

    /** From home: conversations, "+", "Start Meeting", Start; returns the live meeting screen. */
    public static Activity startMeet(AppRunner app) {
        return startMeet(app, false);
    }

    /** As {@link #startMeet(AppRunner)}; with {@code video} the user turns the "Video" switch on before Start. */
    public static Activity startMeet(AppRunner app, boolean video) {
        Activity home = app.signInAsDemo();
        ScheduleMeetTest.tap(home.findViewById(R.id.btn_all_conversations));
        Activity timeline = app.follow(1, 3000);
        ScheduleMeetTest.tap(timeline.findViewById(R.id.fab_home));
        AppRunner.run(300);
        ScheduleMeetTest.tap(timeline.findViewById(R.id.fab_start_meeting));
        Activity meetNow = app.follow(1, 3000);
        if (video) {
            ScheduleMeetTest.tap(meetNow.findViewById(R.id.all_video_switch));
        }
        tapMenu(meetNow, R.id.menu_start);
        Activity meet = app.follow(1, 5000);
        AppRunner.run(3000);
        assertTrue("live meeting screen: " + meet, meet instanceof LiveMeetActivity);
        return meet;
    }

    @Test
    public void hostMutesHimselfAndAllAndMakesAnnPresenterAndHost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppRunner app = new AppRunner();
        Activity meet = startMeet(app, true);

        BinderSdkImpl engine = (BinderSdkImpl) LoggerProvider.getInstance();
        Store store = engine.store();
        String board = liveBoard(store, "user-demo");
        join(engine, board, "user-ann");
        join(engine, board, "user-carl");
        AppRunner.run(2000);
        GridView grid = meet.findViewById(android.R.id.list);
        assertTrue("Ann and Carl in the grid: " + texts(grid),
                texts(grid).contains("|Ann Baker|Joined|") && texts(grid).contains("|Carl Diaz|Joined|"));

        // with the microphone allowed demo is in the meeting's audio; he mutes and unmutes himself with Mute
        TextView mic = meet.findViewById(R.id.btn_meet_mic);
        assertTrue("audio joined", LiveMeetManager.getInstance().isAudioActive());
        assertEquals("Mute", mic.getText().toString());
        ScheduleMeetTest.tap(mic);
        AppRunner.run(1000);
        String error = ShadowToast.getTextOfLatestToast();
        assertTrue("no error shown: " + error, error == null || !error.startsWith("Error"));
        assertTrue("I am muted: " + texts(grid), mutedShown(grid, "user-demo"));
        assertEquals("Unmute", mic.getText().toString());
        app.save(meet);
        ScheduleMeetTest.tap(mic);
        AppRunner.run(1000);
        assertTrue("I am unmuted", !mutedShown(grid, "user-demo") && !LiveMeetManager.getInstance().getMyRoster().isVoipMuted());
        assertEquals("Mute", mic.getText().toString());

        // then demo uses Ann's menu in the grid
        pick(grid, "Make presenter");
        assertTrue("engine: Ann presents", store.getBoolean(board, "user-ann", "is_presenter"));
        assertTrue(texts(grid), texts(grid).contains("|Ann Baker|Presenter|"));
        pick(grid, "Mute");
        assertTrue("Ann muted", ann(grid).isVoipMuted());
        assertTrue("Carl not muted yet", !mutedShown(grid, "user-carl"));
        pick(grid, "Mute all");
        assertEquals("Muted successfully", ShadowToast.getTextOfLatestToast());
        assertTrue("Ann and Carl show muted", mutedShown(grid, "user-ann") && mutedShown(grid, "user-carl"));
        String offered = pick(grid, "Make host");
        assertTrue("Ann can be unmuted now: " + offered, offered.contains("Unmute|") && !offered.contains("|Mute|"));
        assertTrue("engine: Ann hosts", store.getBoolean(board, "user-ann", "is_host")
                && !store.getBoolean(board, "user-demo", "is_host"));
        assertTrue(texts(grid), texts(grid).contains("|Demo User (me)|Joined|") && texts(grid).contains("|Ann Baker|Host, Presenter|"));
        app.save(meet);

        // Carl moves his audio to the phone: the engine marks his roster in the telephony session
        store.set(board, "user-carl", "is_in_telephony_session", true);
        Lists.publish(engine, board, "user-carl", "UPDATE");
        AppRunner.run(1000);
        int carl = at(grid, "user-carl");
        ImageView phone = grid.getChildAt(carl - grid.getFirstVisiblePosition()).findViewById(R.id.iv_audio_state);
        assertTrue("Carl's cell shows the phone", phone.isShown()
                && shadowOf(phone.getDrawable()).getCreatedFromResId() == R.drawable.phone_state_unmuted);
    }
}
