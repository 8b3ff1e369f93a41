package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.participant.MeetControlsTest;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Recording: the host of a live meeting starts recording (the screen shows REC) and stops it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordMeetTest {
    @Test
    public void hostStartsAndStopsRecording() {
        AppRunner app = new AppRunner();
        Activity meet = MeetControlsTest.startMeet(app);
        Store store = ((BinderSdkImpl) LoggerProvider.getInstance()).store();
        String board = MeetControlsTest.liveBoard(store, "user-demo");
        TextView record = meet.findViewById(R.id.btn_meet_record);
        ScheduleMeetTest.tap(record);
        AppRunner.run(2000);
        app.save(meet);
        assertEquals("engine: recording", 10L, store.getLong(board, Store.SELF, "recording_status"));
        assertEquals(View.VISIBLE, meet.findViewById(R.id.meet_recording).getVisibility());
        assertEquals("Stop recording", record.getText().toString());

        ScheduleMeetTest.tap(record);
        AppRunner.run(2000);
        assertEquals("engine: stopped", 0L, store.getLong(board, Store.SELF, "recording_status"));
        assertEquals(View.GONE, meet.findViewById(R.id.meet_recording).getVisibility());
        assertEquals("Record", record.getText().toString());

        // Leave (confirmed): the engine holds demo gone and the meeting screen closes
        ScheduleMeetTest.tap(meet.findViewById(R.id.btn_meet_leave));
        AppRunner.run(300);
        ScheduleMeetTest.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        for (int t = 0; !meet.isFinishing() && t < 20; t++) AppRunner.run(200);
        assertTrue("engine: demo left", !Lists.ids(store, board, MeetHandler.ROSTERS).contains("user-demo"));
        assertTrue("meeting screen closed", meet.isFinishing());
    }
}
