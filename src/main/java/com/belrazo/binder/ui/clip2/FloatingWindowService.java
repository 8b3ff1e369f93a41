package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.google.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

/**
 * Bound service that owns one FloatingWindowView, created in onCreate and set to null in
 * onDestroy. While the view is null, the setters do nothing and getCameraView returns null.
 */
public class FloatingWindowService extends Service {
    private FloatingWindowView floatingWindow;

    public interface MaxClickListener {
        void onMaxClicked(View view, int facing);
    }

    public CameraView getCameraView() {
        if (floatingWindow != null)
            return floatingWindow.getCameraView();

        return null;
    }

    public void setFacing(int facing) {
        if (floatingWindow != null)
            floatingWindow.setFacing(facing);
    }

    public void setOnMaxClickListener(MaxClickListener clickListener) {
        if (floatingWindow != null)
            floatingWindow.setOnMaxClickListener(clickListener);
    }

    public class FloatingWindowServiceBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");
        if (intent != null) {
            // A missing "cameraId" extra falls back to the front camera id, and a missing
            // "statusBarHeight" falls back to 0. With a null intent nothing is shown, but a binder
            // is still returned.
            int cameraId = intent.getIntExtra("cameraId", MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);
            if (floatingWindow != null) {
                floatingWindow.show(cameraId);
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }
        return new FloatingWindowServiceBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        android.util.Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");

        floatingWindow.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();
        floatingWindow = new FloatingWindowView(this);
    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        // hide() does nothing unless the window is attached, so it can be called here
        // unconditionally.
        floatingWindow.hide();
        floatingWindow = null;
    }

    public void hide() {
        floatingWindow.hide();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // START_STICKY makes the system restart the service after it is killed, possibly with a
        // null intent. This method only logs the intent, so that case needs no handling.
        return START_STICKY;
    }
}
