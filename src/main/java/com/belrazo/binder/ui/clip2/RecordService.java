package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.belrazo.util.Log;

import java.io.IOException;

/**
 * Records the screen through a MediaProjection into an MPEG-4 file. Call initMediaProjection, then
 * optionally setVideoConfig, then startRecord and stopRecord. Size defaults to 720x1280, while
 * frameRate and dpi stay 0 until setVideoConfig is called.
 */
public class RecordService extends Service {
    private static final String TAG = RecordService.class.getSimpleName();

    private MediaProjection mediaProjection;
    private MediaRecorder recorder;
    private Surface surface;
    private VirtualDisplay virtualDisplay;
    private int width = 720;
    private int height = 1280;
    private int frameRate;
    private int dpi;
    private boolean recording;

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder(String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}",
                frameRate, width, height, videoPath);
        // MediaRecorder enforces a state order: sources before the output format, the format
        // before the file, size and encoders, and prepare() before getSurface(). Calling them out
        // of order throws IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // With a SURFACE source, frames come from getSurface(), which startVirtualDisplay renders
        // into.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(videoPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setCaptureRate(frameRate);
        recorder.setVideoFrameRate(frameRate);
        // 500000 bits per second, that is 500 kbps, whatever the video size.
        recorder.setVideoEncodingBitRate(500000);
        try {
            recorder.prepare();
            surface = recorder.getSurface();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * pause() and resume() need API 24. Both do nothing when no recorder exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pauseRecording() {
        if (recorder != null)
            recorder.pause();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeRecording() {
        if (recorder != null)
            recorder.resume();
    }

    public class RecordServiceBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    public void setVideoConfig(int width, int height, int dpi, int frameRate) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.frameRate = frameRate;
    }

    private void resetProjection() {
    }

    public void initMediaProjection(Context context, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resetProjection();
            MediaProjectionManager mProjectionManager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        }
    }

    public boolean startRecord(String videoPath) {
        Log.i(TAG, "startRecord: videoPath={}", videoPath);
        Log.i(TAG, "startRecord: running={}", recording);

        // Returns false if there is no projection yet or a recording is already running.
        if (mediaProjection == null || recording) {
            return false;
        }

        initRecorder(videoPath);
        // Must come after initRecorder, because the virtual display draws into the recorder's
        // surface.
        startVirtualDisplay();
        recorder.start();
        recording = true;

        return true;
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        if (!recording) {
            return false;
        }
        // The flag is cleared first, so a second stopRecord returns false. The recorder is set to
        // null, so the next startRecord builds a fresh one.
        recording = false;

        if (recorder != null) {
            recorder.stop();
            recorder.reset();
            recorder = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (surface != null) {
            surface.release();
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordServiceBinder();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        HandlerThread handlerThread = new HandlerThread("record_service_thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        recording = false;
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // Stopping the projection ends capture for good. A later recording needs
        // initMediaProjection again.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void startVirtualDisplay() {
        // From Android 14 (target SDK 34) a projection captures only with a callback registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() { }, null);
        // AUTO_MIRROR mirrors the default display's content at the configured width, height and
        // dpi.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }
}
