package com.belrazo.binder.ui.clip2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;
import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From a conversation's files, "Clip" records the page view; the clip's Share lists it as a file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClipTest.Recorder.class, ClipTest.Projection.class})
public class ClipTest {
    /** The device's recorder: the recording ends as a file at the output path. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's screen capture: a virtual display that is not drawn; as from Android 14, only with a callback registered. */
    @Implements(MediaProjection.class)
    public static class Projection {
        private boolean callback;

        @Implementation
        protected void registerCallback(MediaProjection.Callback c, Handler handler) {
            callback = true;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            if (!this.callback) throw new IllegalStateException("Must register a callback before starting capture");
            return null;
        }
    }

    @Test
    public void recordedClipIsSharedIntoTheConversationFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the device: a front camera, the granted permissions, the recorder service the system binds
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the app may draw over the screen; the system binds the app's own services (recorder, floating camera)
        ShadowSettings.setCanDrawOverlays(true);
        System.setProperty("robolectric.bindRealServices", "true");

        Activity files = Conversations.openFiles(app, home, "Site Survey");
        Conversations.tap(Conversations.addEntry(files, files.getString(R.string.Clip2)));
        Activity pager = app.follow(1, 3000);
        assertTrue("page view, got " + pager, pager instanceof PagerActivity);
        // the clip toolbar's video toggle is on, the camera floats over the screen
        assertEquals(View.VISIBLE, pager.findViewById(R.id.clip_video_toggle).getVisibility());
        assertNotNull("floating camera shown", floatingCamera(application));

        // the screen-capture consent is asked; the user allows it
        Intent consent = shadowOf(pager).getNextStartedActivityForResult().intent;
        assertNotNull("consent asked", consent);
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        shadowOf(pager).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
        AppRunner.run(500);

        // record, pause, done
        Conversations.tap(pager.findViewById(R.id.clip_toggle));
        AppRunner.run(2000);
        Conversations.tap(pager.findViewById(R.id.clip_toggle));
        // (no wait here: the paused toggle blinks, and Robolectric plays that blink without end)
        assertEquals(View.VISIBLE, pager.findViewById(R.id.clip_done).getVisibility());
        Conversations.tap(pager.findViewById(R.id.clip_done));
        Activity share = app.follow(1, 3000);
        assertTrue("clip share screen, got " + share, share instanceof MXStackActivity);
        assertNull("floating camera gone", floatingCamera(application));
        AppRunner.run(1000);
        app.save(share);

        Conversations.tap(share.findViewById(R.id.clip_share_button));
        AppRunner.run(3000);
        List<String> names = Conversations.fileNames(files);
        app.save(files);
        assertTrue("files listed: " + names, names.contains("Clip.mp4"));
    }

    /** The open camera of a window over the screen (the activities' windows hold none), or null. */
    private static CameraView floatingCamera(Application application) {
        WindowManager windows = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            CameraView camera = Views.find(window, CameraView.class);
            if (camera != null && camera.isCameraOpened()) return camera;
        }
        return null;
    }
}
