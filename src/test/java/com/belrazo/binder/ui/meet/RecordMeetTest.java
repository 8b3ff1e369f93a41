package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.participant.MeetControlsTest;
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

/** Job 39, recording: the host of a live meeting starts recording (the screen shows REC) and stops it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordMeetTest {
    @Test
    public void hostStartsAndStopsRecording() {
        AppRunner app = new AppRunner();
        Activity meet = MeetControlsTest.startMeet(app);
        Store store = ((BinderSdkImpl) LoggerProvider.getInstance()).store();
        String board = store.getString("user-demo", Lists.ids(store, "user-demo", MeetHandler.MEETS).get(0), "board_id");
        TextView record = meet.findViewById(R.id.btn_meet_record);
        assertEquals(View.VISIBLE, record.getVisibility());

        record.performClick();
        AppRunner.run(2000);
        app.save(meet);
        assertEquals("engine: recording", 10L, store.getLong(board, Store.SELF, "recording_status"));
        assertEquals(View.VISIBLE, meet.findViewById(R.id.meet_recording).getVisibility());
        assertEquals("Stop recording", record.getText().toString());

        record.performClick();
        AppRunner.run(2000);
        assertEquals("engine: stopped", 0L, store.getLong(board, Store.SELF, "recording_status"));
        assertEquals(View.GONE, meet.findViewById(R.id.meet_recording).getVisibility());
        assertEquals("Record", record.getText().toString());
    }
}
