package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

/**
 * Draggable overlay window holding a CameraView and a maximize button. It is in the WindowManager
 * only between show() and hide(), which the attached flag tracks.
 */
public class FloatingWindowView implements View.OnTouchListener, View.OnClickListener {
    /**
     * These statics are overwritten by every constructor, based on the screen size.
     */
    private static int INITIAL_WIDTH = 210;
    private static int INITIAL_HEIGHT = 280;

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final View rootView;
    private final CameraView cameraView;
    private final ImageButton maxButton;
    private final Point screenSize = new Point();

    private int rawX;
    private int rawY;
    private int touchOffsetX;
    private int touchOffsetY;
    private int marginPx;
    private int statusBarHeight;
    private boolean attached;
    private FloatingWindowService.MaxClickListener clickListener;

    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {

        }

        @Override
        public void onCameraClosed(CameraView cameraView) {

        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] bytes) {

        }
    };

    public FloatingWindowView(Context context) {
        this.context = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);

        // The height is a third of the shorter screen side and the width is 3/4 of that. For
        // example, 1080x1920 gives 360, so the width is 270 and the height is 360.
        int initialSize = Math.min(screenSize.x, screenSize.y) / 3;
        INITIAL_WIDTH = initialSize * 3 / 4;
        INITIAL_HEIGHT = initialSize;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}",
                INITIAL_WIDTH, INITIAL_HEIGHT);
        layoutParams = createLayoutParams(INITIAL_WIDTH, INITIAL_HEIGHT);

        rootView = LayoutInflater.from(context).inflate(R.layout.layout_camera_view, null);

        cameraView = rootView.findViewById(R.id.camera);
        cameraView.setOnTouchListener(this);
        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }

        maxButton = rootView.findViewById(R.id.btn_max);
        maxButton.setOnClickListener(this);

        // 13dp converted to pixels
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, density 2.75 gives 13*2.75+0.5 = 36.25, which
        // becomes 36.
        marginPx = (int) (13 * scale + 0.5f);
    }

    private static WindowManager.LayoutParams createLayoutParams(int initialWidth, int initialHeight) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.width = initialWidth;
        params.height = initialHeight;

        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_SYSTEM_ALERT. Both need the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // NOT_FOCUSABLE keeps key input with the window underneath. NOT_TOUCH_MODAL passes touches
        // outside this window to the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.RGBA_8888;
        // The first placement is the top-right corner, 100px down.
        params.gravity = Gravity.END | Gravity.TOP;
        params.y = 100;

        return params;
    }

    private void updatePosition() {
        // Gravity switches to LEFT|TOP so that x and y measure from the top-left, the same origin
        // as raw touch coordinates.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Keeps the grab point under the finger. For example, rawX 500, touchOffsetX 40 and
        // marginPx 36 give x = 424. For y, the status bar height is also subtracted.
        layoutParams.x = rawX - touchOffsetX - marginPx;
        layoutParams.y = rawY - touchOffsetY - marginPx - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        if (attached) {
            if (cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraCallback);
            }

            // The attached flag guards removeView and addView, because removing a view that isn't
            // added, or adding one twice, throws.
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (cameraView != null)
            cameraView.setFacing(facing);
    }

    public void show(int cameraId) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", cameraId, attached);
        if (!attached) {
            if (cameraView != null) {
                cameraView.setFacing(cameraId);
                if (!cameraView.isCameraOpened())
                    cameraView.start();
            }

            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_max) {
            // The listener receives the camera view's current facing.
            if (clickListener != null)
                clickListener.onMaxClicked(view, cameraView.getFacing());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw coordinates are stored for every action, but the offsets only on ACTION_DOWN. MOVE
        // and UP therefore use the grab point of the latest DOWN.
        rawX = (int) motionEvent.getRawX();
        rawY = (int) motionEvent.getRawY();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = (int) motionEvent.getX();
                touchOffsetY = (int) motionEvent.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;

            case MotionEvent.ACTION_UP:
                updatePosition();
                break;

            default:
                break;
        }

        // All touches are consumed here.
        return true;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only screenSize is refreshed. The window's size and position are left unchanged.
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    public void setOnMaxClickListener(FloatingWindowService.MaxClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
