// Stand-in for google/cameraview (com.google.android.cameraview), never published to a registry.
// Only the members the app calls. There is no camera here: start/stop report the camera opened
// and closed, and a picture is a blank JPEG of the view's size.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    /** Camera events. */
    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    /** Preview frames delivered continuously. */
    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int width, int height, int orientation, int format);
    }

    /** Preview frames delivered one at a time, on {@link #requestPreviewFrame()}. */
    public interface ManualPreviewCallback {
        void onDataAvailable(byte[] data, int format, int width, int height, int displayOrientation);
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private boolean opened;
    private int facing = FACING_BACK;
    private int flash;
    private PreviewCallback previewCallback;
    private ManualPreviewCallback manualPreviewCallback;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        opened = true;
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onCameraOpened(this);
        }
    }

    public void stop() {
        if (!opened) {
            return;
        }
        opened = false;
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onCameraClosed(this);
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public int getFlash() {
        return flash;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setManualPreviewCallback(ManualPreviewCallback callback) {
        this.manualPreviewCallback = callback;
    }

    /** No preview frames exist without a camera. */
    public void requestPreviewFrame() {
    }

    public void takePicture() {
        if (!opened) {
            return;
        }
        Bitmap blank = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] data = out.toByteArray();
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onPictureTaken(this, data);
        }
    }
}
