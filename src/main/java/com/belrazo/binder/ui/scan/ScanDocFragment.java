/*
 * Drives the camera screen of document scanning: a live preview with optional automatic detection,
 * a manual shutter, a flash selector, and a link back to the page list. In auto-scan mode each
 * preview frame goes from mPreviewCallback to the view model's scanPreview, and the result comes
 * back in mScanCallback. That callback either draws the outline and asks for the next frame, or
 * triggers an automatic capture whose outcome arrives in onAutoTakePicture. A manual shutter press
 * takes a picture, which CameraView delivers to onPictureTaken, and the view model's addPage
 * answers through mAddPageCallback. The camera is started in onResume and stopped in onPause, and
 * a return to the page list that is still waiting survives a pause through mReturnPending.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import animation.ViewAnimations;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanDocFragment extends BaseFragment {
    private static final String TAG = ScanDocFragment.class.getSimpleName();
    private CameraView mCameraView;
    private DocDetectView mDocDetectView;
    private ShutterAnimation mAnimation;
    private ImageButton mShutterButton;
    private ImageButton mCloseButton;
    private TextView mPagesTextView;
    private TextView mAutoScanView;
    private DocScanFlashView mFlashView;
    private DocScanViewModel mViewModel;

    /**
     * The shutter is disabled until mAddPageCallback re-enables it, so only one capture runs at a
     * time. If takePicture throws, the animation is skipped and the button stays enabled.
     */
    private final View.OnClickListener mShutterClickListener = v -> {
        try {
            mCameraView.takePicture();
            mAnimation.start();
            mShutterButton.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private final View.OnClickListener mCloseClickListener = v -> mViewModel.cancel();

    private final View.OnClickListener mPagesClickListener = v -> {
        returnManageView();
    };

    /**
     * Flips the stored flag first, then reads it back. Turning auto-scan on restarts the frame
     * loop; turning it off just hides the outline.
     */
    private final View.OnClickListener mAutoScanClickListener = v -> {
        updateAutoScanView(!mViewModel.isAutoScan());
        if (mViewModel.isAutoScan()) {
            nextPreviewFrame();
        } else {
            mDocDetectView.hide();
        }
    };

    /**
     * Saves the flag in the view model so it survives recreating this fragment, then restyles the
     * toggle: white background with black text when on, black background with grey text when off.
     * The changed value is only logged.
     */
    private void updateAutoScanView(boolean isAutoScan) {
        boolean changed = mViewModel.isAutoScan() != isAutoScan;
        mViewModel.setAutoScan(isAutoScan);
        mAutoScanView.setBackgroundResource(isAutoScan ? R.drawable.doc_scan_white_bg : R.drawable.doc_scan_black_bg);
        int color = getResources().getColor(isAutoScan ? R.color.color_black : R.color.mxGrey60);
        mAutoScanView.setTextColor(color);

        Log.d(TAG, "changed={}, auto={}, open={}",
                changed, isAutoScan, mCameraView.isCameraOpened());
    }

    /**
     * Frames are requested only while the camera is open. The request is posted to mHandler, so it
     * runs later on the handler's thread instead of inside the caller.
     */
    private void nextPreviewFrame() {
        if (mCameraView.isCameraOpened()) {
            // Post to scan the next preview frame.
            mHandler.post(() -> mCameraView.requestPreviewFrame());
        }
    }

    private final DocScanViewModel.ScanCallback mScanCallback = new DocScanViewModel.ScanCallback() {
        @StringRes
        private int state2StringId(int state) {
            int res;
            switch (state) {
                case 2:
                    res = R.string.Move_closer;
                    break;
                case 3:
                    res = R.string.Fix_perspective;
                    break;
                case 4:
                    res = R.string.Do_not_move;
                    break;
                default:
                    res = R.string.Scanning;
                    break;
            }
            return res;
        }

        @Override
        public void onScanned(int state, Point[] points, boolean isTake) {
            Context context;
            if ((context = getContext()) == null) {
                return;
            }
            if (!mViewModel.isAutoScan()) {
                mDocDetectView.hide();
                return;
            }
            Point[] fixPoints = (state == 0) ? null : points;
            int pointsColor = (4 == state) ? R.color.mxGreen : R.color.color_white;
            int stateStringId = state2StringId(state);
            Log.d(TAG, "onScanned: points={}, text={}", fixPoints, context.getString(stateStringId));
            mDocDetectView.show(fixPoints, pointsColor, context.getString(stateStringId));
            if (isTake) {
                mCameraView.stop();
                mAnimation.start();
                mShutterButton.setEnabled(false); // prevent user click shutter button again.
            } else {
                nextPreviewFrame();
            }
        }

        @Override
        public void onAutoTakePicture(boolean result) {
            // On success, the return to the page list is delayed by 1000 ms and flagged as
            // pending, so onResume can repost it if a pause removes it. On failure, the camera
            // stopped in onScanned is restarted. In both cases the shutter is re-enabled.
            if (result) {
                // return to the manage view after a second.
                mReturnPending = true;
                mHandler.postDelayed(mReturnRunnable, 1000);
            } else {
                mCameraView.start();
            }
            mShutterButton.setEnabled(true);
        }
    };

    private final CameraView.ManualPreviewCallback mPreviewCallback = new CameraView.ManualPreviewCallback() {
        @Override
        public void onDataAvailable(byte[] data, int format, int width, int height, int displayOrientation) {
            if (data == null) {
                Log.w(TAG, "onDataAvailable, data is null!");
                return;
            }

            // Frames in any format other than 1 are dropped without scanning.
            if (format != 1) {
                Log.w(TAG, "onDataAvailable, unsupported camera type: {}", format);
                return;
            }

            Size imageSize = new Size(width, height);
            Size viewSize = new Size(mCameraView.getWidth(), mCameraView.getHeight());
            Log.d(TAG, "onDataAvailable, imageSize={}, viewSize={}, displayOrientation={}",
                    imageSize, viewSize, displayOrientation);
            // The view model gets both the frame size and the on-screen view size, plus the
            // display orientation, and mScanCallback is handed over for the result.
            mViewModel.scanPreview(data, imageSize, viewSize, displayOrientation, mScanCallback);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set when an automatic return is scheduled and cleared when it runs. It stays true across
     * onPause, which only removes the posted runnable.
     */
    private boolean mReturnPending;

    private final Runnable mReturnRunnable = new Runnable() {
        @Override
        public void run() {
            mReturnPending = false;
            // Hides the shutter overlay and progress started for the automatic capture before
            // leaving the screen.
            mAnimation.stop();
            returnManageView();
        }
    };

    private final DocScanViewModel.Callback mAddPageCallback = new DocScanViewModel.Callback() {
        @Override
        public void onSuccess(boolean stopped) {
            // When the view model reports stopped, the screen returns to the page list. Otherwise
            // the camera, which onPictureTaken stopped, is restarted for the next page.
            if (stopped) {
                returnManageView();
            } else {
                mCameraView.start();
            }
            mShutterButton.setEnabled(true);
        }
    };

    private final CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d(TAG, "onCameraOpened");
            // The frame callback is attached only while the camera is open and removed in
            // onCameraClosed, so no frames arrive for a closed camera.
            mCameraView.setManualPreviewCallback(mPreviewCallback);
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            Log.d(TAG, "onPictureTaken");
            mViewModel.addPage(data, mAddPageCallback);
            // The stop is posted to mHandler instead of being called directly inside the picture
            // callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraView.stop();
                }
            });
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            mCameraView.setManualPreviewCallback(null);
        }
    };

    private final DocScanFlashView.OnFlashModeChangedListener mOnFlashModeChangedListener = new DocScanFlashView.OnFlashModeChangedListener() {
        @Override
        public void onFlashModeSelected(int flashMode) {
            // The mode is stored in the view model so that onResume can restore it on the flash
            // view.
            mViewModel.setFlashMode(flashMode);
            mCameraView.setFlash(flashMode);
        }
    };

    /**
     * The page count is read once in onCreate and used only for the pages label in onViewCreated.
     */
    private int mCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getFragmentActivity() != null) {
            mViewModel = ViewModelProviders.of(getFragmentActivity()).get(DocScanViewModel.class);
            mCount = mViewModel.getPages().size();
        }
        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_scan_doc, container, false);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Only the posted runnable is removed; mReturnPending stays set, so onResume can repost
        // the return.
        mHandler.removeCallbacks(mReturnRunnable);
        mCameraView.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the shutter sound. A new ShutterAnimation is created in the next onViewCreated.
        mAnimation.release();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (mReturnPending) {
            mHandler.post(mReturnRunnable);
        }

        // open camera again.
        mFlashView.setFlashMode(mViewModel.getFlashMode());
        // The camera is opened only if it is not already open. If opening fails, the whole scan
        // session is cancelled through the view model.
        if (!mCameraView.isCameraOpened()) {
            try {
                mCameraView.start(); // open camera
            } catch (Exception e) {
                Log.w(TAG, "Open Camera failed!", e);
                mViewModel.cancel();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        mFlashView = view.findViewById(R.id.scan_doc_flash);
        mFlashView.setOnFlashModeChangedListener(mOnFlashModeChangedListener);
        mAutoScanView = view.findViewById(R.id.scan_doc_auto);
        mAutoScanView.setOnClickListener(mAutoScanClickListener);
        mCameraView = (CameraView) view.findViewById(R.id.scan_doc_body);
        mDocDetectView = view.findViewById(R.id.scan_doc_detect);
        mDocDetectView.setTextView(view.findViewById(R.id.scan_doc_detect_text));
        mShutterButton = (ImageButton) view.findViewById(R.id.scan_doc_shutter);
        mShutterButton.setOnClickListener(mShutterClickListener);
        mCloseButton = (ImageButton) view.findViewById(R.id.scan_doc_close);
        mCloseButton.setOnClickListener(mCloseClickListener);
        mCameraView.addCallback(mCallback);
        mPagesTextView = view.findViewById(R.id.scan_doc_pages);
        mPagesTextView.setOnClickListener(mPagesClickListener);
        // The pages shortcut is hidden when no pages exist yet, because there is nothing to return
        // to.
        if (mCount > 0) {
            mPagesTextView.setVisibility(View.VISIBLE);
            mPagesTextView.setText(getResources().getQuantityString(R.plurals.x_pages, mCount, mCount));
        } else {
            mPagesTextView.setVisibility(View.GONE);
        }

        mAnimation = new ShutterAnimation(view.findViewById(R.id.scan_doc_overlay), view.findViewById(R.id.scan_doc_shutter_taking));

        // Applies the stored auto-scan state to the toggle's style. The value passed equals the
        // stored one, so changed is false.
        updateAutoScanView(mViewModel.isAutoScan());
    }

    private void returnManageView() {
        // Goes back up the navigation stack, not along a fixed action. The pages text view is used
        // only to locate the NavController.
        Navigation.findNavController(mPagesTextView).navigateUp();
    }

    /**
     * Pairs a shutter sound with an overlay animation and a progress indicator that stays visible
     * until stop hides it.
     */
    private class ShutterAnimation {
        private View mOverlayView;
        private View mProgressView;
        private final MediaActionSound mSound = new MediaActionSound();

        ShutterAnimation(View overlay, View progress) {
            mOverlayView = overlay;
            mProgressView = progress;
        }

        void start() {
            // One MediaActionSound is shared by every start and released with the view.
            mSound.play(MediaActionSound.SHUTTER_CLICK);
            ViewAnimations.animate(mOverlayView, 0);
            mProgressView.setVisibility(View.VISIBLE);
            // The progress animation is reloaded from resources on every start.
            Animation animation = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.scan_doc_shutter_progress);
            mProgressView.startAnimation(animation);
        }

        void stop() {
            // Clears both animations and hides both views; within this class it is called only
            // from mReturnRunnable.
            mOverlayView.clearAnimation();
            mProgressView.clearAnimation();
            mOverlayView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
        }

        void release() {
            mSound.release();
        }
    }
}
