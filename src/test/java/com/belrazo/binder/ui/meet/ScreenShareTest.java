package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.view.View;

import com.belrazo.binder.ui.meet.participant.MeetControlsTest;
import com.belrazo.mepsdk.calendar.ScheduleMeetTest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen share: the host of a live meeting shares the screen (after the capture consent) and stops. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShareTest {
    @Test
    public void hostSharesAndStopsSharingTheScreen() {
        AppRunner app = new AppRunner();
        Activity meet = MeetControlsTest.startMeet(app);
        Store store = ((BinderSdkImpl) LoggerProvider.getInstance()).store();
        String board = MeetControlsTest.liveBoard(store, "user-demo");
        // the device: the share service the system runs and binds
        Application application = RuntimeEnvironment.getApplication();
        ScreenShareService service = Robolectric.setupService(ScreenShareService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, ScreenShareService.class),
                service.onBind(null));

        View share = meet.findViewById(R.id.btn_meet_share_screen);
        ScheduleMeetTest.tap(share);
        AppRunner.run(300);
        // the screen-capture consent is asked; the user allows it
        Intent consent = shadowOf(meet).getNextStartedActivityForResult().intent;
        assertNotNull("consent asked", consent);
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        shadowOf(meet).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
        Intent started = shadowOf(application).getNextStartedService();
        while (started != null && !ScreenShareService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(application).getNextStartedService();
        }
        assertNotNull("share service started", started);
        service.onStartCommand(started, 0, 1);
        AppRunner.run(2000);
        app.save(meet);
        assertTrue("engine: shared", store.getBoolean(board, Store.SELF, "page_share_is_started"));
        assertEquals("engine: shared by demo", "user-demo", store.getString(board, Store.SELF, "page_share_actor_id"));
        assertNotNull("projection held", service.getMediaProjection());
        View stop = meet.findViewById(R.id.btn_meet_stop_share);
        assertEquals("the screen shows the share", View.VISIBLE, stop.getVisibility());
        assertEquals(View.GONE, share.getVisibility());

        ScheduleMeetTest.tap(stop);
        AppRunner.run(2000);
        assertEquals("engine: stopped", false, store.getBoolean(board, Store.SELF, "page_share_is_started"));
        assertEquals(View.GONE, stop.getVisibility());
        assertTrue("Share screen is offered again", share.isShown());
    }
}
