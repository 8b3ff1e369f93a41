package com.belrazo.binder.ui.meet.ring;

import android.app.Activity;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Declined: the ring screen closes and the engine holds demo's answer (30, declined). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetRingDeclineTest {
    @Test
    public void declineClosesTheRing() {
        BinderSdkImpl ann = new BinderSdkImpl();
        String board = MeetRingTest.startMeetWithDemo(ann, "Quick sync");
        Activity ring = MeetRingTest.ring(new AppRunner(), ann, board);
        com.belrazo.mepsdk.calendar.ScheduleMeetTest.tap(ring.findViewById(R.id.btn_decline));
        AppRunner.run(1000);
        assertTrue("ring closed", ring.isFinishing());
        String ub = MeetHandler.findUserBoard(ann.store(), "user-demo", board);
        assertEquals(30L, ann.store().getLong("user-demo", ub, "rsvp_status"));
    }
}
