/*
 * Adds the page-detail toolbar to AnnotationPanel, routing clicks on its comments, crop, sign,
 * record, page-navigation, pagination and e-sign views to the inherited actionListener. It also
 * toggles these views according to the session's chat-manager capabilities. onFinishInflate must
 * run before any other method, because it looks up every view and creates the inner
 * ClipActionPanel, and nearly all later methods dereference those references. The clip-recording
 * toolbar is the second child of the inherited ViewFlipper mainToolbarView. startClip, pauseClip,
 * resumeClip and stopClip first run the superclass logic, then switch the flipper child and
 * forward to ClipActionPanel, which keeps the clip, camera and annotation flags and rebuilds the
 * clip controls from them. The inner class sets the outer fields fullscreenCameraContainer and
 * minCameraButton lazily, and it reads the outer recordStatusListener from its stopwatch ticks.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.cameraview.CameraView;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.CameraController.CameraFacing;
import com.belrazo.mepsdk.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import app.util.Stopwatch;

import app.board.BinderFeatures;
import app.board.SessionManager;

import callbacks.IdCallback;

import config.AppConfig;

public class PageDetailActionPanel extends AnnotationPanel {
    private static final String TAG = PageDetailActionPanel.class.getSimpleName();
    /* ViewFlipper children */
    private final static int MAIN_TOOLBAR_CHILD = 0;
    /**
     * Indexes of the two ViewFlipper children. isClipPanelVisible compares the displayed child
     * against the literal 1, which equals CLIP_TOOLBAR_CHILD.
     */
    private final static int CLIP_TOOLBAR_CHILD = 1;
    private ImageView commentsButton;
    private TextView commentsCountView;
    private View commentsContainer;
    private AppCompatImageView cropButton;
    private ImageView signButton;
    private Button nextSignButton;
    private AppCompatImageView pageRecordButton;
    private ClipActionPanel clipPanel;
    /**
     * Set only by ClipActionPanel.startFullscreenCamera when it inflates the camera stub, so this
     * stays null until the fullscreen camera is first started.
     */
    private ImageButton minCameraButton;
    /**
     * Parent produced by inflating the camera ViewStub. Its camera view and minimize button are
     * added to and removed from it as the fullscreen camera starts and stops.
     */
    private ViewGroup fullscreenCameraContainer;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private PaginationView paginationView;
    private ConstraintLayout youTurnSignLayout;
    private MaterialButton eSignDeclineButton;
    private MaterialButton eSignToSignButton;
    private View pendingView;
    /**
     * Receives the total elapsed clip time in whole seconds on every stopwatch tick. When null, no
     * time is reported.
     */
    private IdCallback recordStatusListener;

    /**
     * Child views cannot be looked up here. They are bound in onFinishInflate, once the layout has
     * been inflated.
     */
    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used by toggleClipPanel to choose between showing the main toolbar and hiding the clip
     * toolbar. View-only mode or an active annotation always rules the main panel out. Otherwise
     * the first button that exists and is enabled allows it, and the order of the checks does not
     * change the outcome. For example, if recording is disabled and only crop is enabled, the
     * result is true.
     */
    @Override
    protected boolean allowMainPanel() {
        if (isViewOnly()) {
            return false;
        }

        if (isAnnotationActive()) {
            return false;
        }

        if (commentsButton != null && commentsButton.isEnabled()) {
            return true;
        }

        if (cropButton != null && cropButton.isEnabled()) {
            return true;
        }

        if (annotationToggleButton != null && annotationToggleButton.isEnabled()) {
            return true;
        }

        if (signButton != null && signButton.isEnabled()) {
            return true;
        }

        return pageRecordButton != null && pageRecordButton.isEnabled();
    }

    /**
     * All views except the comments button are dereferenced without a null check, so the layout
     * must contain them. Listeners point at this panel, and the onClick override dispatches them
     * by view id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageRecordButton = super.findViewById(R.id.page_record);
        pageRecordButton.setOnClickListener(this);

        /* Check controller's capability */
        BinderFeatures chatManager = SessionManager.getInstance().getChatManager();
        // With no chat manager, recording is treated as unrestricted. A present chat manager can
        // veto recording through canCreateClip.
        boolean canRecord = chatManager != null ? SessionManager.getInstance().getChatManager().canCreateClip() : true;
        // Recording needs API 21 or later and a front camera. MXCamerasUtil returns -1 when no
        // such camera exists. For example, a device with only a back camera gets a disabled record
        // button here, whatever canRecord says.
        final boolean cameraAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && MXCamerasUtil.getFrontCameraId() != -1;
        pageRecordButton.setEnabled(cameraAvailable && canRecord);

        // The ClipActionPanel constructor looks up its own controls under this view, so it has to
        // run after the layout is inflated.
        clipPanel = new ClipActionPanel(this);

        commentsButton = super.findViewById(R.id.page_comments);
        // The comments button may be absent from the layout, so it is null-checked here and in
        // allowMainPanel.
        if (commentsButton != null) {
            commentsButton.setOnClickListener(this);
        }
        commentsCountView = super.findViewById(R.id.tv_comments_count);
        commentsContainer = super.findViewById(R.id.comments_container);

        cropButton = super.findViewById(R.id.page_crop);
        cropButton.setOnClickListener(this);

        signButton = super.findViewById(R.id.page_sign);
        signButton.setOnClickListener(this);

        eSignDeclineButton = super.findViewById(R.id.button_e_sign_decline);
        eSignDeclineButton.setOnClickListener(this);

        eSignToSignButton = super.findViewById(R.id.button_e_sign_to_sign);
        eSignToSignButton.setOnClickListener(this);

        youTurnSignLayout = super.findViewById(R.id.you_turn_sign_layout);
        // Hidden until showYouTurnSignLayout(true) is called.
        youTurnSignLayout.setVisibility(GONE);

        prevPageButton = findViewById(R.id.iv_prev_page);
        prevPageButton.setOnClickListener(this);

        nextPageButton = findViewById(R.id.iv_next_page);
        nextPageButton.setOnClickListener(this);

        paginationView = findViewById(R.id.pagination_view);
        // Starts hidden. showPaginationView and refreshLayout decide later whether it appears.
        paginationView.setVisibility(GONE);
        paginationView.setOnClickListener(this);
    }

    /**
     * Prepares the clip toolbar before recording starts. The flipper child is switched before
     * onClipPrepared runs, because updateClipControls does nothing unless the clip child is
     * displayed. The video flag becomes clipFileSelected inside the clip panel, and clipReady is
     * set to its opposite.
     */
    public void showClipPanel(boolean video) {
        Log.d(TAG, "showClipActionPanel...");
        if (commentsContainer != null) {
            commentsContainer.setVisibility(View.GONE);
        }
        if (mainToolbarView != null) {
            ((ViewFlipper) mainToolbarView).setDisplayedChild(CLIP_TOOLBAR_CHILD);
            mainToolbarView.setVisibility(View.VISIBLE);
        }
        clipPanel.onClipPrepared(video);
    }

    /**
     * The superclass pause runs first. The clip panel then saves the elapsed offset and stops its
     * stopwatch.
     */
    @Override
    public void pauseClip() {
        super.pauseClip();
        clipPanel.onClipPaused();
    }

    @Override
    public void resumeClip() {
        super.resumeClip();
        clipPanel.onClipResumed();
    }

    /**
     * Hides the comments area and switches the flipper to the clip toolbar before onClipStarted,
     * so that the controls it refreshes are the displayed ones. The stopwatch then starts from
     * zero.
     */
    @Override
    public void startClip() {
        super.startClip();
        if (commentsContainer != null) {
            commentsContainer.setVisibility(View.GONE);
        }
        if (mainToolbarView != null) {
            ((ViewFlipper) mainToolbarView).setDisplayedChild(CLIP_TOOLBAR_CHILD);
            mainToolbarView.setVisibility(View.VISIBLE);
        }
        clipPanel.onClipStarted();
    }

    /**
     * Switches back to the main toolbar child without changing the flipper's visibility. The clip
     * panel resets its timer and duration text.
     */
    @Override
    public void stopClip() {
        super.stopClip();
        if (commentsContainer != null) {
            commentsContainer.setVisibility(View.VISIBLE);
        }
        if (mainToolbarView != null) {
            ((ViewFlipper) mainToolbarView).setDisplayedChild(MAIN_TOOLBAR_CHILD);
        }
        clipPanel.onClipStopped();
    }

    public void openClipFile() {
        clipPanel.onClipFileOpened();
    }

    /**
     * Camera and clip state are saved for onViewResumed only while the clip toolbar is displayed.
     * If the main toolbar is showing, nothing is remembered.
     */
    public void pauseCameraView() {
        if (isClipPanelVisible()) {
            clipPanel.onViewPaused();
        }
    }

    public void resumeCameraView() {
        if (isClipPanelVisible()) {
            clipPanel.onViewResumed();
        }
    }

    /**
     * Marks a non-fullscreen camera as running, because videoMode is false. The controls are then
     * redrawn for that state.
     */
    public void startCamera() {
        clipPanel.onCameraStarted(false);
    }

    public void stopCamera() {
        clipPanel.onCameraStopped(false);
    }

    /**
     * Message code 1 is the same message that updateAutoHide schedules, so a record click cancels
     * any auto-hide already queued.
     */
    private void onRecordClick(View v) {
        /* Cancel the pending auto-hide of the panel */
        handler.removeMessages(1);
        if (null != actionListener) {
            actionListener.onRedo();
        }
    }

    /**
     * Thumbnails are hidden before the listener is notified.
     */
    private void onCommentsClick(View v) {
        hideThumbnails();
        if (null != actionListener) {
            actionListener.onRectClick(v);
        }
    }

    /**
     * Sign clicks reach the same listener callback as the next-page button.
     */
    private void onSignClick() {
        if (null != actionListener) {
            actionListener.onNextPage();
        }
    }

    public void startFullscreenCamera(int cameraFacing) {
        clipPanel.startFullscreenCamera(cameraFacing);
    }

    public void stopFullscreenCamera(boolean isClipRunning) {
        clipPanel.stopFullscreenCamera(isClipRunning);
    }

    /**
     * Show or hide the sign button
     *
     * @param show show the button or not
     */
    public void showSignButton(boolean show) {

        /* Check controller's capability */
        BinderFeatures chatManager = SessionManager.getInstance().getChatManager();
        // Sign button visibility is gated by canCreateSign. No chat manager means no limit.
        boolean enableControl = chatManager != null ? SessionManager.getInstance().getChatManager().canCreateSign() : true;

        // For example, show=true while canCreateSign() returns false still yields GONE. With no
        // chat manager, show alone decides.
        if (signButton != null) {
            signButton.setVisibility(show && enableControl ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike showSignButton, this skips the canCreateSign check, so it can make the button visible
     * even when signing is not allowed.
     */
    public void showSignButtonHidden(boolean hidden) {
        signButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * Show the comments button and enable or disable it
     *
     * @param show enable the button or not
     */
    public void showCommentsButton(boolean show) {
        // The container is always made visible here. The flag only enables or disables the button,
        // and that enabled state is one of the inputs to allowMainPanel.
        if (commentsContainer != null) {
            commentsContainer.setVisibility(View.VISIBLE);
            commentsButton.setEnabled(show);
        }
    }

    /**
     * Show or hide the crop button
     *
     * @param show show the button or not
     */
    public void showCropButton(boolean show) {
        // Visibility and enabled state both follow the flag. Showing the crop button also hides
        // the inherited annotation toggle, but hiding the crop button does not bring the toggle
        // back.
        if (cropButton != null) {
            cropButton.setVisibility(show ? View.VISIBLE : View.GONE);
            cropButton.setEnabled(show);
        }
        if (show) {
            super.hideAnnotationToggle();
        }
    }

    /**
     * Enable or disable the clip recorder button.
     *
     * @param show enable the button or not
     */
    public void showPageRecButton(boolean show) {
        /* Clip recording is only available on Android 5.0 and later */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Returns without touching the button. On these versions onFinishInflate has already
            // disabled it, because cameraAvailable is false there.
            Log.i(TAG, "showPageRecButton: clip disabled for 4.x!");
            return;
        }
        /* Check controller's capability */
        BinderFeatures chatManager = SessionManager.getInstance().getChatManager();
        // For example, show=true while canCreateClip() returns false leaves the button disabled.
        // Unlike onFinishInflate, camera availability is not rechecked here.
        boolean enableControl = chatManager != null ? SessionManager.getInstance().getChatManager().canCreateClip() : true;

        if (pageRecordButton != null) {
            pageRecordButton.setEnabled(show && enableControl);
        }
    }

    /**
     * Show or hide the your-turn-to-sign layout
     *
     * @param show show the layout or not
     */
    public void showYouTurnSignLayout(boolean show) {
        if (youTurnSignLayout != null) {
            youTurnSignLayout.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Show or hide the pagination view
     *
     * @param show show the view or not
     */
    public void showPaginationView(boolean show) {
        // In toolbar mode 0 the pagination view is not changed while the main toolbar is hidden.
        // In any other mode the request goes through regardless of the toolbar.
        if (getToolbar().getVisibility() != VISIBLE && AppConfig.getInstance().getToolbarMode() == 0) {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
            return;
        }

        if (paginationView != null) {
            paginationView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Message code 1 is the message handled by the inherited handler. A false argument cancels a
     * pending one, and a true argument queues it with a 2000 ms delay.
     */
    @Override
    public void updateAutoHide(boolean updateAnnotateButton) {
        super.updateAutoHide(updateAnnotateButton);
        if (!updateAnnotateButton) {
            /* Remove pending message if exists */
            if (handler != null) {
                handler.removeMessages(1);
            }
        } else {
            /* Auto-hide the panel after 2000ms */
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 2000L);
            }
        }
    }

    /**
     * This applies only in selection mode. The pagination view is then forced visible while a
     * pending view exists, and otherwise copies the toolbar's current visibility.
     */
    @Override
    protected void refreshLayout() {
        super.refreshLayout();

        if (paginationView != null && actionListener != null
                && actionListener.isSelectionMode()) {
            paginationView.setVisibility(pendingView != null ? VISIBLE : getToolbar().getVisibility());
        }
    }

    public boolean hasPendingView() {
        return pendingView != null;
    }

    /**
     * The clip toolbar's annotation button is allowed only when shown and not view-only.
     * toggleState separately controls the laser pointer checkbox on the clip toolbar.
     */
    @Override
    public void updateAnnotationButton(boolean show, boolean toggleState) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", show, toggleState);
        super.updateAnnotationButton(show, toggleState);
        clipPanel.setAnnotationState(show && !isViewOnly(), toggleState);
    }

    /**
     * When allowMainPanel permits it, the main panel is shown through hideAndShowMain. Otherwise
     * the toolbar is refreshed only if the main panel is currently visible.
     */
    public void toggleClipPanel() {
        if (allowMainPanel()) {
            hideAndShowMain();
        } else {
            hideClipPanel();
        }
    }

    /** Back to the panel's first state: no clip toolbar, no signing bar, annotation off. */
    public void reset() {
        // The order is clip toolbar, then signing bar, then annotation drawing. Each step is
        // independent of the others.
        hideClipPanel();
        showYouTurnSignLayout(false);
        disableDrawing();
    }

    public void hideClipPanel() {
        // Does nothing when the main panel is not visible.
        if (isMainPanelVisible()) {
            refreshToolbar(false);
        }
    }

    /**
     * Set the number of notes/comments
     *
     * @param count the number of notes set to the toolbar
     */
    public void setCommentsCount(int count) {
        // Examples: 0 hides the badge and clears its text. 7 shows "7". 100 or more shows "..." so
        // the badge never holds more than two digits. A negative count is not a special case and
        // is shown as its number.
        if (commentsCountView != null) {
            if (count == 0) {
                commentsCountView.setText("");
                commentsCountView.setVisibility(View.GONE);
            } else {
                commentsCountView.setVisibility(View.VISIBLE);
                if (count > 99) {
                    commentsCountView.setText("...");
                } else {
                    commentsCountView.setText(String.valueOf(count));
                }
            }
        }
    }

    /**
     * Set the pagination data if need
     *
     * @param paginationText  the showing pagination data
     * @param show            the state passed to the pagination view
     * @param spaceBottomSize the bottom margin of the pagination view
     */
    public void setPaginationText(String paginationText, boolean show, int spaceBottomSize) {
        if (paginationView != null) {
            // The existing MarginLayoutParams are changed in place, and the cast fails with
            // ClassCastException if the parent gives plain LayoutParams. Only the bottom margin is
            // set, and the other three sides are reset to 0.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paginationView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, spaceBottomSize);
            paginationView.setText(paginationText);
            paginationView.setActive(show);
        }
    }

    public void hideFlipper() {
        if (mainToolbarView != null) {
            // Hides the whole flipper, which covers both the main and the clip toolbars.
            mainToolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * currentPage is zero-based. For example, with totalPages=5: page 0 hides the previous button,
     * page 4 hides the next button, and page 2 shows both. With totalPages=1, or 0, both buttons
     * are hidden on page 0.
     */
    public void updatePaginationButtons(int currentPage, int totalPages) {
        if (prevPageButton != null) {
            prevPageButton.setVisibility(currentPage > 0 ? VISIBLE : View.GONE);
        }
        if (nextPageButton != null) {
            nextPageButton.setVisibility(currentPage < totalPages - 1 ? VISIBLE : GONE);
        }
    }

    public void setNextSignButtonText(int resId) {
        if (nextSignButton != null) {
            nextSignButton.setText(resId);
        }
    }

    public String getNextSignButtonText() {
        if (nextSignButton != null) {
            return nextSignButton.getText().toString();
        }
        return null;
    }

    /**
     * Returns null until startFullscreenCamera has inflated the camera stub.
     */
    public CameraView getCameraView() {
        return clipPanel.cameraView;
    }

    /**
     * Get the sign button
     *
     * @return a button
     */
    public View getSignButton() {
        return signButton;
    }

    /**
     * Dispatches clicks registered in onFinishInflate by view id. Each one forwards to a single
     * actionListener callback and is skipped while no listener is set. Ids not handled here, such
     * as inherited controls, fall through to AnnotationPanel. The clip toolbar's buttons have
     * their own listeners and never reach this method.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.page_comments) {
            onCommentsClick(v);
        } else if (id == R.id.page_record) {
            onRecordClick(v);
        } else if (id == R.id.page_sign) {
            onSignClick();
        } else if (id == R.id.iv_prev_page) {
            if (actionListener != null) {
                actionListener.onPreviousPage();
            }
        } else if (id == R.id.iv_next_page) {
            if (actionListener != null) {
                actionListener.onNextPage();
            }
        } else if (id == R.id.pagination_view) {
            if (actionListener != null) {
                actionListener.onEraserClick();
            }
        } else if (id == R.id.button_e_sign_decline) {
            if (actionListener != null) {
                actionListener.dismissPalette();
            }
        } else if (id == R.id.button_e_sign_to_sign) {
            if (actionListener != null) {
                actionListener.onCancel();
            }
        } else {
            super.onClick(v);
        }
    }

    public boolean isClipPanelVisible() {
        // True when the flipper shows child 1, the clip toolbar.
        return ((ViewFlipper) mainToolbarView).getDisplayedChild() == 1;
    }

    /**
     * Set the listener notified of the elapsed recording time in seconds.
     */
    public void setOnRecordStatusListener(IdCallback listener) {
        // Read on each stopwatch tick, so replacing or clearing the listener takes effect from the
        // next tick.
        recordStatusListener = listener;
    }

    /**
     * Enable or disable the floating camera.
     *
     * @param enable allow the floating camera or not
     */
    public void setFloatingCameraEnabled(boolean enable) {
        // Only stored. The flag is read later, when the camera switcher is clicked or the view
        // resumes with a camera to restart.
        clipPanel.setFloatingCameraAllowed(enable);
    }

    public void setVideoClipEnabled(boolean enable) {
        // Unlike setFloatingCameraEnabled, this redraws the clip controls right away, if the clip
        // toolbar is displayed.
        clipPanel.setVideoToggleEnabled(enable);
    }

    /**
     * Controls the clip toolbar for the outer panel and shares its actionListener,
     * laserPointerCheckBox and mainToolbarView. The outer panel calls lifecycle callbacks that
     * update the private flags and then call updateClipControls. That method rebuilds visibility,
     * icons and click listeners from the flags, and it does nothing while the clip child is not
     * displayed.
     */
    private class ClipActionPanel implements OnClickListener {
        private final ImageButton closeClipButton;
        private final ImageButton cameraSwitcher;
        private final ImageButton clipAnnotationButton;
        private final View clipToggleView;
        private final ImageView clipToggleImage;
        private final ImageButton videoToggleButton;
        private final ImageButton clipFileButton;
        private final Button clipDoneButton;
        private final ViewStub cameraViewStub;
        private final TextView clipDurationText;
        private final Stopwatch clipTimer;
        private CameraView cameraView;
        /**
         * Holds the stopwatch start time minus the current time at pause, which is the elapsed
         * time negated. For example, a clip started at 10000 ms and paused at 25000 ms gives
         * -15000. Resuming at 40000 ms sets the start time to 25000, so the 15 s recorded before
         * the pause is kept.
         */
        private long clipElapsedOffset;

        /**
         * Installed on the toggle only in the non-recording branch of updateClipControls, and it
         * does nothing while the toolbar is hidden. With annotation enabled it calls showHelp, and
         * otherwise it calls onNoteClick.
         */
        private final OnClickListener playClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Only act while the toolbar is shown */
                if (actionListener.isToolbarShown()) {
                    if (isAnnotationEnabled()) {
                        actionListener.showHelp();
                    } else {
                        actionListener.onNoteClick(v);
                    }
                }
            }
        };
        /**
         * Installed on the toggle only in the recording branch, which is annotation enabled and
         * detail not locked.
         */
        private final OnClickListener pauseClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onDone();
            }
        };
        /**
         * Tries the camera for the current facing first. If that id is -1, it falls back to the
         * other camera and flips frontFacing. For example, with frontFacing true on a back-only
         * device, the back id is used and frontFacing becomes false. If the camera view is
         * attached, only its facing changes. Otherwise the listener is asked to start a camera:
         * onColorChanged when clipReady and floating are both allowed, else showToolSettings. The
         * camera id is used as an index into CameraFacing.values().
         */
        private final OnClickListener cameraSwitchListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int cameraId = frontFacing
                        ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil.getBackCameraId();
                if (cameraId == -1 /* no such camera? */) {
                    cameraId = frontFacing
                            ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                    frontFacing = !frontFacing;
                }
                if (cameraId == -1) {
                    Log.i(TAG, "startPreview failed, camera is unavailable");
                } else if (isCameraViewAttached()) {
                    cameraView.setFacing(cameraId);
                } else {
                    if (clipReady && floatingCameraAllowed) {
                        actionListener.onColorChanged(CameraFacing.values()[cameraId]);
                    } else {
                        actionListener.showToolSettings(CameraFacing.values()[cameraId]);
                    }
                }
            }
        };
        /**
         * Installed on the video toggle while a camera is running, so a click on the toggle then
         * goes to the stop path.
         */
        private final OnClickListener videoStopClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onPreviousPage();
            }
        };
        /**
         * Always switches to the opposite camera, and with no alternative it leaves frontFacing
         * unchanged and returns. frontFacing flips before the new camera is applied. An attached
         * fullscreen camera view changes facing in place, and any other state is sent to
         * onToolChanged.
         */
        private final OnClickListener backCameraSwitchListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int cameraId = frontFacing ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                if (cameraId == -1) {
                    Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                    return;
                }
                frontFacing = !frontFacing;
                if (fullscreenCamera && isCameraViewAttached()) {
                    cameraView.setFacing(cameraId);
                } else {
                    actionListener.onToolChanged(CameraFacing.values()[cameraId]);
                }
            }
        };
        /**
         * Updates the duration label and reports the total in seconds. For example, 1 h 2 min 3 s
         * gives 3600 + 120 + 3 = 3723.
         */
        private final Stopwatch.TickListener clipTimeListener = new Stopwatch.TickListener() {
            @Override
            public void onTick(long hours, long minutes, long seconds) {
                if (clipDurationText != null) {
                    clipDurationText.setText(UiUtils.formatHms(hours, minutes, seconds));
                }

                if (recordStatusListener != null) {
                    recordStatusListener.id((int) (hours * 3600 + (minutes * 60) + seconds));
                }
            }
        };

        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;
        /**
         * Each 2000 ms fade hands over to the other one when it ends, so the toggle image pulses
         * between 0.5 and 1.0 alpha. The pulse stops once annotation is disabled or the detail is
         * unlocked, or when updateClipControls clears the animation.
         */
        private final Animation.AnimationListener blinkAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isAnnotationEnabled() && isDetailLocked()) {
                    clipToggleImage.startAnimation(animation == fadeInAnimation ? fadeOutAnimation : fadeInAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        /**
         * Set through setVideoToggleEnabled. It allows the video toggle and makes onClipPrepared
         * click it automatically.
         */
        private boolean videoToggleEnabled = false;
        private boolean floatingCameraAllowed = true;
        /**
         * These two are set as opposites by onClipPrepared. onClipFileOpened later sets clipReady
         * to true without changing clipFileSelected.
         */
        private boolean clipFileSelected = false;
        private boolean clipReady = false;
        /**
         * Set by onCameraStarted and onCameraStopped. fullscreenCamera is only set by
         * onCameraStarted and cleared by onClipFileOpened, so it keeps its last value after the
         * camera stops.
         */
        private boolean cameraRunning = false;
        private boolean frontFacing = true;
        private boolean fullscreenCamera = false;
        /**
         * Copied from updateAnnotationButton. These are separate from the superclass
         * isAnnotationEnabled(), which chooses the recording branch in updateClipControls.
         */
        private boolean annotationEnabled = false;
        private boolean annotationButtonVisible = false;
        /**
         * Flags remembered by onViewPaused and consumed, then cleared, by onViewResumed.
         */
        private boolean resumeCamera = false;
        private boolean clipWasRunning = false;

        /**
         * root is the outer panel, and every control is looked up once under it. The close button
         * calls onSignClick when a clip file is selected, and refreshToolbar otherwise.
         */
        ClipActionPanel(View root) {
            closeClipButton = root.findViewById(R.id.btn_close_clip);
            closeClipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clipFileSelected) {
                        actionListener.onSignClick(v);
                    } else {
                        actionListener.refreshToolbar();
                    }
                }
            });

            cameraSwitcher = root.findViewById(R.id.clip_camera_switcher);
            cameraSwitcher.setOnClickListener(backCameraSwitchListener);

            clipAnnotationButton = root.findViewById(R.id.clip_annotation);
            clipAnnotationButton.setVisibility(View.GONE);
            clipAnnotationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The qualified super call invokes AnnotationPanel's startAnnotation directly,
                    // skipping any override in PageDetailActionPanel.
                    PageDetailActionPanel.super.startAnnotation();
                }
            });

            clipToggleView = root.findViewById(R.id.clip_toggle);
            clipToggleImage = root.findViewById(R.id.clip_toggle_inner_image);

            fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(blinkAnimationListener);
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(blinkAnimationListener);

            videoToggleButton = root.findViewById(R.id.clip_video_toggle);

            clipFileButton = root.findViewById(R.id.clip_file_selector);
            clipFileButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onFinish();
                }
            });

            clipDoneButton = root.findViewById(R.id.clip_done);
            clipDoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onCircleClick(v);
                }
            });

            cameraViewStub = root.findViewById(R.id.stub_camera_view);

            clipDurationText = root.findViewById(R.id.tv_clip_duration);

            // A single stopwatch is reused for every clip. onClipStopped resets it, and the start
            // callbacks set its start time again.
            clipTimer = Stopwatch.create();
            clipTimer.setListener(clipTimeListener);
        }

        /**
         * Returns early while the clip toolbar is hidden, so flag changes made meanwhile show up
         * on the next call. The recording branch hides the clip annotation button and laser
         * pointer while a fullscreen camera runs. For example, annotationEnabled true with a
         * floating running camera shows the button, and switching to fullscreen hides it. The idle
         * branch hides most camera controls while the superclass annotation is enabled.
         */
        private void updateClipControls() {
            if (!isClipPanelVisible()) {
                return;
            }
            if (isAnnotationEnabled() && !isDetailLocked()) {
                clipAnnotationButton.setVisibility(annotationEnabled
                        && (!cameraRunning || !fullscreenCamera) ? View.VISIBLE : View.GONE);

                laserPointerCheckBox.setVisibility(annotationButtonVisible && (!cameraRunning || !fullscreenCamera) ? View.VISIBLE : View.GONE);
                laserPointerCheckBox.setChecked(false);

                // The camera switcher appears only with a running fullscreen camera on a device
                // with more than one camera.
                cameraSwitcher.setVisibility(cameraRunning && fullscreenCamera && hasMultipleCameras() ? View.VISIBLE : View.GONE);

                clipToggleView.setOnClickListener(pauseClickListener);
                clipToggleView.setVisibility(View.VISIBLE);
                clipToggleImage.clearAnimation();
                clipToggleImage.setImageResource(R.drawable.clip_toggle_inner_pause);

                clipFileButton.setVisibility(clipFileSelected ? View.VISIBLE : View.GONE);

                // The video toggle is offered only without a selected clip file. Its icon and
                // click target follow cameraRunning: the stop listener when the camera is on, and
                // the camera-start listener when it is off.
                videoToggleButton.setVisibility(videoToggleEnabled && !clipFileSelected ? View.VISIBLE : View.GONE);
                videoToggleButton.setImageResource(cameraRunning ? R.drawable.page_clip_video_on : R.drawable.page_clip_video_off);
                videoToggleButton.setOnClickListener(cameraRunning ? videoStopClickListener : cameraSwitchListener);
                clipDoneButton.setVisibility(View.GONE);
                closeClipButton.setVisibility(View.GONE);
            } else {
                clipAnnotationButton.setVisibility(View.GONE);

                laserPointerCheckBox.setVisibility(View.GONE);
                laserPointerCheckBox.setChecked(false);

                cameraSwitcher.setVisibility(!isAnnotationEnabled() && cameraRunning && fullscreenCamera && hasMultipleCameras() ? View.VISIBLE : View.GONE);

                clipToggleView.setOnClickListener(playClickListener);
                clipToggleView.setVisibility(View.VISIBLE);
                clipToggleImage.clearAnimation();
                clipToggleImage.setImageResource(R.drawable.clip_toggle_inner_start);
                // The blink starts only here. The animation listener then keeps it alternating
                // while the detail stays locked.
                if (isAnnotationEnabled()) {
                    clipToggleImage.startAnimation(fadeOutAnimation);
                }

                clipFileButton.setVisibility(!isAnnotationEnabled() && clipFileSelected ? View.VISIBLE : View.GONE);

                videoToggleButton.setVisibility(!isAnnotationEnabled() && videoToggleEnabled && !clipFileSelected ? View.VISIBLE : View.GONE);
                videoToggleButton.setImageResource(!isAnnotationEnabled() && cameraRunning ? R.drawable.page_clip_video_on : R.drawable.page_clip_video_off);
                videoToggleButton.setOnClickListener(!isAnnotationEnabled() && cameraRunning ? videoStopClickListener : cameraSwitchListener);

                clipDoneButton.setVisibility(isAnnotationEnabled() ? View.VISIBLE : View.GONE);

                // The close button is only made visible here and not hidden in this branch. The
                // recording branch or onClipStopped hides it again.
                if (clipReady || (cameraRunning && fullscreenCamera)) {
                    closeClipButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Configure the fullscreen camera with predefined camera facing
         *
         * @param cameraFacing the camera facing passed to the camera view
         */
        void startFullscreenCamera(int cameraFacing) {
            // A ViewStub can be inflated only once, so inflation is guarded by the cameraView null
            // check. A camera view detached by stopFullscreenCamera is added back with its
            // minimize button. The minimize button appears only when clipReady. The camera is
            // opened only if it is not already open, and the controls are then redrawn as a
            // running fullscreen camera.
            Log.i(TAG, "startFullscreenCamera: facing={}", cameraFacing);

            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                fullscreenCameraContainer = (ViewGroup) cameraViewStub.inflate();
                cameraView = fullscreenCameraContainer.findViewById(R.id.camera);
                minCameraButton = fullscreenCameraContainer.findViewById(R.id.btn_min_camera);
                minCameraButton.setOnClickListener(this);
            }

            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");
                fullscreenCameraContainer.addView(cameraView);
                fullscreenCameraContainer.addView(minCameraButton);
                fullscreenCameraContainer.setVisibility(View.VISIBLE);
            }

            minCameraButton.setVisibility(clipReady ? View.VISIBLE : View.GONE);

            cameraView.setFacing(cameraFacing);

            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }

            onCameraStarted(true);
        }

        /**
         * Stop the fullscreen camera
         */
        void stopFullscreenCamera(boolean isClipRunning) {
            // The camera view and minimize button are removed from the container but kept in their
            // fields, so startFullscreenCamera can add them back. onCameraStopped(true) clears
            // only cameraRunning and leaves fullscreenCamera as it was.
            if (cameraView != null) {
                cameraView.stop();

                if (isCameraViewAttached()) {
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");
                    fullscreenCameraContainer.removeView(cameraView);
                    fullscreenCameraContainer.removeView(minCameraButton);
                    fullscreenCameraContainer.setVisibility(View.GONE);
                }
            }

            onCameraStopped(true);
        }

        /**
         * The flags are always stored, but the two controls are updated immediately only in the
         * recording branch. The laser condition is the logical complement of the one used in
         * updateClipControls, so both give the same result.
         */
        void setAnnotationState(boolean enabled, boolean showButton) {
            annotationEnabled = enabled;
            annotationButtonVisible = showButton;

            if (isAnnotationEnabled() && !isDetailLocked()) {
                clipAnnotationButton.setVisibility(annotationEnabled
                        && (!cameraRunning || !fullscreenCamera) ? View.VISIBLE : View.GONE);
                laserPointerCheckBox.setVisibility(!annotationButtonVisible || (cameraRunning && fullscreenCamera) ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * videoMode true means the camera is fullscreen. The record button's startCamera passes
         * false.
         */
        void onCameraStarted(boolean videoMode) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", videoMode);
            cameraRunning = true;
            fullscreenCamera = videoMode;
            updateClipControls();
        }

        @Override
        public void onClick(View view) {
            final int id = view.getId();

            // A minimize click is ignored until clipReady. It passes the camera view's current
            // facing to the listener.
            if (id == R.id.btn_min_camera) {
                if (clipReady) {
                    actionListener.onItemClick(view, cameraView.getFacing());
                }
            }
        }

        void onCameraStopped(boolean videoMode) {
            Log.d(TAG, "onCameraStopped, isFullscreen={}", videoMode);
            cameraRunning = false;
            updateClipControls();
        }

        /**
         * Opening a clip file marks the clip ready and drops the fullscreen flag, so the controls
         * are redrawn as if the camera were not fullscreen.
         */
        void onClipFileOpened() {
            Log.d(TAG, "onClipFileOpened");
            clipReady = true;
            if (fullscreenCamera) {
                fullscreenCamera = false;
            }
            updateClipControls();
        }

        void onClipPaused() {
            Log.d(TAG, "onClipPaused");

            updateClipControls();
            // The offset is taken before stop() and negated back on resume. The label then shows
            // the paused string in place of the time.
            clipElapsedOffset = clipTimer.getStartTime() - SystemClock.elapsedRealtime();
            clipTimer.stop();
            clipDurationText.setText(R.string.Paused);
        }

        void onClipPrepared(boolean isRecordVideo) {
            Log.d(TAG, "onClipPrepared");

            // For example, isRecordVideo=true gives clipFileSelected=true and clipReady=false.
            clipFileSelected = isRecordVideo;
            clipReady = !isRecordVideo;
            updateClipControls();
            // The controls are updated first so that the click runs whichever listener
            // updateClipControls just installed. For example, with no camera running,
            // cameraSwitchListener requests a camera.
            if (videoToggleEnabled) {
                videoToggleButton.performClick();
            }

            // make sure the page toolbar is visible
            setToolbarVisible(true, false);

            clipDurationText.setVisibility(View.VISIBLE);
            clipDurationText.setText(UiUtils.formatHms(0, 0, 0));

            hideAndShowMain();
        }

        void onClipResumed() {
            Log.d(TAG, "onClipResumed");
            updateClipControls();
            // Adding the negative offset puts the start time back by the span already recorded, so
            // counting continues from the paused value.
            clipTimer.setStartTime(SystemClock.elapsedRealtime() + clipElapsedOffset);
            clipTimer.start();
        }

        void onClipStarted() {
            Log.d(TAG, "onClipStarted");
            updateClipControls();
            // Starting from the current time makes the displayed duration count from 00:00:00.
            clipTimer.setStartTime(SystemClock.elapsedRealtime());
            clipTimer.start();
            clipDurationText.setVisibility(View.VISIBLE);
        }

        /**
         * The stopwatch and offset are reset so the next clip starts from zero. The controls are
         * not redrawn here, because stopClip switches the flipper back to the main toolbar.
         */
        void onClipStopped() {
            Log.d(TAG, "onClipStopped");
            closeClipButton.setVisibility(View.GONE);
            clipDurationText.setVisibility(View.GONE);
            clipTimer.reset();
            clipElapsedOffset = 0;

            setToolbarVisible(false, true);
        }

        void onViewPaused() {
            Log.d(TAG, "onViewPaused...");

            // A running camera is stopped through the same callback as the video-stop button, and
            // is remembered so onViewResumed can start it again.
            if (cameraRunning) {
                actionListener.onPreviousPage();
                resumeCamera = true;
            } else {
                resumeCamera = false;
            }

            // When the recording branch applies, the clip is paused through the same onDone
            // callback as the pause toggle, and that is remembered for resume.
            if (isAnnotationEnabled() && !isDetailLocked()) {
                actionListener.onDone();
                clipWasRunning = true;
            } else {
                clipWasRunning = false;
            }
        }

        /**
         * Controls are redrawn first. A camera stopped by onViewPaused is started again with the
         * remembered facing: onColorChanged when it was not fullscreen and floating is allowed,
         * else showToolSettings. A paused clip triggers showHelp, the same call as the play
         * toggle, only if the toolbar is shown and annotation is enabled. Both flags are cleared
         * whether or not they were acted on.
         */
        void onViewResumed() {
            Log.d(TAG, "onViewResumed...");

            updateClipControls();

            if (resumeCamera) {
                if (!cameraRunning) {
                    int cameraFacing = frontFacing
                            ? MXCamerasUtil.getFrontCameraId()
                            : MXCamerasUtil.getBackCameraId();
                    if (!fullscreenCamera && floatingCameraAllowed) {
                        actionListener.onColorChanged(CameraFacing.values()[cameraFacing]);
                    } else {
                        actionListener.showToolSettings(CameraFacing.values()[cameraFacing]);
                    }
                }
                resumeCamera = false;
            }

            if (clipWasRunning) {
                if (actionListener.isToolbarShown() && isAnnotationEnabled()) {
                    actionListener.showHelp();
                }
                clipWasRunning = false;
            }
        }

        void setVideoToggleEnabled(boolean enabled) {
            videoToggleEnabled = enabled;
            updateClipControls();
        }

        /**
         * A camera view that exists but was removed by stopFullscreenCamera counts as detached.
         */
        private boolean isCameraViewAttached() {
            return cameraView != null && cameraView.getParent() != null;
        }

        private boolean hasMultipleCameras() {
            // Counting cameras lets the switcher stay hidden on devices where there is nothing to
            // switch to.
            return MXCamerasUtil.getCameraCount() > 1;
        }

        void setFloatingCameraAllowed(boolean allowed) {
            floatingCameraAllowed = allowed;
        }
    }
}
