/*
 * Provides an abstract page view that routes touches either to a laser pointer or to gesture
 * handling, and gives every page type a common set of hooks. Construction inflates the subclass
 * layout and creates three detectors. onTouchEvent sends events to the scale detector, then the
 * annotation detector, then the general detector. Scaling updates scaleFactor and ends in
 * onZoomFinished. Long press, double tap and confirmed single tap reach onLongPressed,
 * onDoubleTapped and an EventBus post. The laser tool bypasses all detectors: it draws a pointer
 * child view and reports positions through pageControl after mapPointsToPage. Tool changes write a
 * mode number into the AppConfig singleton.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import config.AppConfig;
import app.editor.ElementType2;
import app.annotation.TextTagData;
import app.callback.Callback;
import app.payload.Envelope;
import app.sign.SignToolCallbacks;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.common.AnnotationGestureDetector;
import com.belrazo.core.R;
import com.belrazo.util.Log;

/**
 * A base view class for page.
 */

public abstract class BasePageView extends FrameLayout implements
        ScaleGestureDetector.OnScaleGestureListener, AnnotationGestureDetector.AnnotationGestureListener {

    /**
     * Selecting LaserPointer makes onTouchEvent skip every detector. setAnnotationTool shows or
     * hides the pointer to match, and resetAnnotationTool sets the tool to None.
     */
    protected ElementType2 annotationTool;
    /**
     * When false, the scale detector never sees events, so scaleFactor stays unchanged and
     * onZoomFinished is not called.
     */
    protected boolean scaleEnabled = true;
    /**
     * When false, the annotation detector never sees events, so onAnnotationEvent does not fire.
     */
    protected boolean moveEnabled = true;
    /** Receives laser pointer positions and element clears.*/
    protected SignToolCallbacks pageControl;

    // handler detectors.
    private ScaleGestureDetector scaleDetector;
    /**
     * Reports back through onAnnotationEvent on this view.
     */
    private AnnotationGestureDetector annotationGestureDetector;
    /**
     * Receives events only through detectGeneralGesture, which skips them while a pinch is in
     * progress.
     */
    protected GestureDetector gestureDetector;

    /**
     * current scale factor
     */
    protected float scaleFactor = 1.0f;
    /**
     * x-axis of last touched point
     */
    protected int touchX;
    /**
     * y-axis of last touched point
     */
    protected int touchY;

    /**
     * current focus page
     */
    protected PageEntity currentElement;

    /*
     * immediate laser-pointer
     */
    private ImageView laserPointerView;
    /**
     * Half the pointer size, set when the pointer view is created, so its centre rather than its
     * corner lands on the touch point.
     */
    private float laserOffsetX;
    private float laserOffsetY;
    private FrameLayout.LayoutParams laserLayoutParams;

    /**
     * init runs inside the constructor, before any subclass field initialisers, so a subclass's
     * getLayoutRes must not depend on its own instance fields.
     */
    public BasePageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // GestureListener.onLongPress checks isLongClickable, so long press only reaches
        // onLongPressed while this flag stays set.
        super.setLongClickable(true);
        // add default
        if (getLayoutRes() != 0) {
            // Inflated children are attached directly under this FrameLayout. A later laser
            // pointer is added after them.
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }
        // This view is the scale listener, so onScale, onScaleBegin and onScaleEnd below receive
        // the pinch.
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        annotationGestureDetector = new AnnotationGestureDetector(this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Returning 0 skips inflation in init.
     */
    protected abstract int getLayoutRes();

    public void restoreState(Bundle savedInstanceState) {

    }

    /**
     * Clear page view
     */
    public void onPageUnloaded() {
    }

    /**
     * Detached the page from scroll view.
     */
    public void onPageDetached() {
        // The pointer view is kept, only hidden, so it does not reappear at a stale spot when the
        // page is shown again.
        hideLaserPointer();
    }

    /**
     * Load page
     */
    public void loadPage(Callback<Void> callback) {
    }

    /**
     * Recycle current resources
     */
    public void onRecycle() {
    }

    /**
     * @param primary sets the current item to primary item.
     */
    public void setPrimary(boolean primary) {
    }

    /**
     * Set current element id
     */
    public void setCurrentElementId(String elementId) {

    }

    /**
     * Returns the current element id
     */
    public String getCurrentElementId() {
        // Pages that track a focused element override this. The base class reports none.
        return null;
    }

    /**
     * Called when page is shown.
     */
    public void onPageShown() {

    }

    /**
     * Update the page entity in meet
     */
    public void onPageUpdated(PageEntity page, int action, long sequence) {

    }

    /**
     * Show bubble tag
     */
    public void showBubbleTag(BubbleTagData btbd) {

    }

    /**
     * Called when element is selected.
     */
    public void onElementSelected(String elementId) {

    }

    /**
     * Show password validation
     */
    public void setValidatingPassword(BinderFile binderFile) {

    }

    /**
     * Check if has selection
     */
    public boolean hasSelection() {
        return false;
    }

    /**
     * Clear all selection.
     */
    public void clearSelection() {

    }

    /**
     *  Set the page control listener.
     * @param pageControl
     */
    public void setPageControl(SignToolCallbacks pageControl) {
        // May be null. sendLaserPosition and clearElementSelection both check for null, so laser
        // moves and clears are then dropped.
        this.pageControl = pageControl;
    }


    /**
     * Set current text tag data.
     */
    public void setTextTagData(TextTagData td) {

    }

    public boolean isTextEditing() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public void setInputMode(boolean isText) {
        // Text input writes tool mode 4 and any other input writes 2. These sit alongside 0 from
        // switchToSelectTool and clearTool, and 1 from onToolSelected.
        if(isText) {
            AppConfig.getInstance().setToolMode(4);
        } else {
            AppConfig.getInstance().setToolMode(2);
        }
    }

    public void onTextChanged(String text) {

    }

    /**
     * Handles the single tap.
     *
     * @param e
     */
    private void handleSingleTap(MotionEvent e) {

        // Stored in view pixels before the post, so a subscriber that reads touchX and touchY sees
        // this tap's position.
        touchX = (int) e.getX();
        touchY = (int) e.getY();
        // The envelope carries this view as source, code 501 and the raw MotionEvent. It goes to
        // the default EventBus and only reaches subscribers registered there.
        Envelope envelope = Envelope.createWithPayload(BasePageView.this, 501, e);
        org.greenrobot.eventbus.EventBus.getDefault().post(envelope);
    }

    private void showLaserPointer(float x, float y) {

        // The pointer is 15 dp square. At density 2.0 that is 30 px with offsets of 15, and at 1.5
        // it is 22 px (22.5 truncated) with offsets of 11 from integer halving.
        int radius = (int) (15 * getResources().getDisplayMetrics().density);
        // Created once on first show and reused after that. hideLaserPointer only makes it GONE,
        // so addView never runs twice.
        if (laserPointerView == null) {
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserLayoutParams = new FrameLayout.LayoutParams(radius, radius);
            laserOffsetX = radius / 2;
            laserOffsetY = radius / 2;
            laserLayoutParams.leftMargin = (int) (x - laserOffsetX);
            laserLayoutParams.topMargin = (int) (x - laserOffsetY);
            addView(laserPointerView, laserLayoutParams);
        }
        // The margins place the pointer centre at (x, y). For example, x = 100 with offset 15
        // gives leftMargin 85.
        laserPointerView.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - laserOffsetX);
        ((FrameLayout.LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - laserOffsetY);
        // Setting the same params object back requests a layout, which is what makes the edited
        // margins take effect.
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());
        // Keeps the pointer drawn above the inflated page content and any children added later.
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    /**
     * Converts a view-space touch into the coordinates pageControl receives. mapPointsToPage
     * rewrites the array in place with the offset flag false, then the values are truncated to
     * int. The base mapPointsToPage does nothing, so the view coordinates pass through unchanged.
     */
    private void sendLaserPosition(String elementId, float x, float y) {
        float[] points = new float[]{x, y};
        mapPointsToPage(points, false);
        if(pageControl != null) {
            pageControl.onLaserPointerMoved(elementId, (int) points[0], (int) points[1]);
        }
    }

    private void clearElementSelection(String elementId) {
        if(pageControl != null) {
            pageControl.clearElementSelection(elementId);
        }
    }

    /**
     * Hides without removing, so the same view and layout params are reused by the next
     * showLaserPointer.
     */
    public void hideLaserPointer() {
        if (laserPointerView != null) {
            laserPointerView.setVisibility(View.GONE);
            laserPointerView.invalidate();
        }
    }

    /**
     * Positions arriving from outside the view go through mapPointsToPage with the offset flag
     * true before drawing. This is the reverse entry point to sendLaserPosition, which uses false.
     */
    public void moveLaserPointer(float x, float y) {
        float[] points = new float[]{x, y};
        mapPointsToPage(points, true);
        showLaserPointer(points[0], points[1]);
    }

    /**
     * Contract: convert the pair in place, x at index 0 and y at index 1. Callers read the same
     * array back afterwards.
     */
    protected void mapPointsToPage(float[] points, boolean bAddOffset) {
        // overridden by subclasses
    }

    public void setColor(int color) {
    }

    public void setStrokeWidth(float strokeWidth) {
    }

    protected void onLongPressed(MotionEvent e) {
    }

    protected void onDoubleTapped() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // re-layout once the new size has been applied
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Dispatch the touch events to the gesture detectors.
     *
     * @param event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The laser branch consumes every action. Pinch, tap, double tap and long press are
        // unavailable while this tool is active. Only DOWN and MOVE move the pointer, so on UP it
        // stays where the finger lifted.
        if (annotationTool == ElementType2.LaserPointer) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                showLaserPointer(event.getX(), event.getY());
                // With no focused page the pointer is still drawn locally, but no position is
                // reported.
                if (currentElement != null) {
                    sendLaserPosition(currentElement.getId(), event.getX(), event.getY());
                }
            }
            return true;
        }
        if (scaleEnabled) {
            // The scale detector runs first so that scaleDetector.isInProgress is already up to
            // date for this event when detectGeneralGesture checks it.
            scaleDetector.onTouchEvent(event);
        }
        if (moveEnabled) {
            annotationGestureDetector.onTouchEvent(event);
        }
        detectGeneralGesture(event);
        // Always true, so this view keeps receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Detect if long-press or single-tab is triggered.
     *
     * @param event
     */
    protected void detectGeneralGesture(MotionEvent event) {
        // Stops a two-finger pinch from also being read as a long press or tap.
        if (scaleDetector.isInProgress()) {
            // skip this event if a scaling is in progress
            return;
        }
        Log.d("jdoe", "detectGeneralGesture: " + event);
        gestureDetector.onTouchEvent(event);
    }

    /**
     * Switching to any other tool hides the pointer. Choosing the laser uses getWidth()/2 and
     * getHeight()/2 with integer halving, and both are 0 until the view has been laid out.
     */
    public void setAnnotationTool(ElementType2 annotationTool) {
        this.annotationTool = annotationTool;
        if (annotationTool != ElementType2.LaserPointer) {
            hideLaserPointer();
        } else {
            // Selecting the laser shows it at the centre, in this view's own coordinates.
            showLaserPointer(getWidth() / 2, getHeight() / 2);
        }
    }

    public ElementType2 getAnnotationTool() {
        return annotationTool;
    }

    /**
     * Resets to no tool, clears the focused element's selection through pageControl when
     * clearElement is set, and hides the pointer.
     */
    public void resetAnnotationTool(boolean clearElement) {
        // Sets None rather than null, so comparisons against LaserPointer keep working.
        annotationTool = ElementType2.None;
        if (clearElement && currentElement != null) {
            clearElementSelection(currentElement.getId());
        }
        hideLaserPointer();
    }

    public void onPointerMove(int pointIndex, float x, float y, float dx, float dy) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // The factor accumulates across gestures and is never reset or clamped here. For example,
        // 1.0 followed by steps of 1.2 and 1.5 gives 1.8.
        scaleFactor *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true makes the detector go on to deliver onScale calls for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        onZoomFinished();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onAnnotationEvent(AnnotationGestureDetector detector) {
        // a two-finger step zooms the page by the step's scale
        onPointerMove(0, detector.getScaleFactor(), 0f, 0f, 0f);
    }

    /**
     * A long-press and double-tab gesture detector listener for the page.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {

            // Subclasses can turn long press off with setLongClickable(false), overriding the true
            // set in init.
            if(BasePageView.this.isLongClickable()){
                onLongPressed(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Consumes scrolls without acting on them.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap arrives only after the double-tap timeout passes without a
            // second tap, so a double tap never also triggers handleSingleTap.
            handleSingleTap(e);
            return true;
        }
    }

    public void onStartAnnotating() {
    }

    public void setPositionCommentEnable(boolean enable) {

    }

    public void onPageFocusLost() {

    }

    public void onPageSaved() {

    }

    public void onPageClosed() {

    }

    public void onToolSelected() {
        // Writes tool mode 1 to the shared AppConfig, which other pages read too.
        // switchToSelectTool and clearTool both write 0.
        AppConfig.getInstance().setToolMode(1);
    }


    public void switchToSelectTool() {
        AppConfig.getInstance().setToolMode(0);
    }

    public void onAnnotationCanceled() {

    }

    public void onEndAnnotating() {

    }

    public void onDataChanged(BinderFile binderFile) {
    }

    public void onPageAppear() {
    }

    public void onPageVisible() {

    }
    public void clearTool() {
        AppConfig.getInstance().setToolMode(0);
    }


    // ---- zoom of the page content

    /** Whether a double tap may reset the zoom of the page. */
    public boolean canResetZoom() {
        // Default lets a double tap reset zoom. Page types that must keep their zoom override it.
        return true;
    }

    /** A zoom gesture on the page ended. */
    protected void onZoomFinished() {
    }

    // ---- what PageFragment forwards to its page; a page type without the feature does nothing.

    public void clearContainer() {
    }

    public void pauseContent() {
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isDrawing() {
        return false;
    }

    public void seekTo(long elapsedTime, long duration) {
    }

    public void releaseContent() {
    }

    public void addBubbleTag(BubbleTagData bubbleTagData) {
    }

    public void addPageAnnotation(PageEntity entity, int signerStatus, long todoId) {
    }

    public void removeElement(String elementId) {
    }

    public void clearAnnotations() {
    }

    public void undoAnnotation() {
    }

    public void redoAnnotation() {
    }

    public void setDrawingEnabled(boolean enabled) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void addPoint(int id, float x, float y, float time, float pressure) {
    }

    public void undo() {
    }

    public void finishDrawing() {
    }

    public void clearContent() {
    }

    public void setEditable(boolean editable) {
    }

    public void lockPage() {
    }

    public void unlockPage() {
    }

    public void refreshContent() {
    }

    public void saveAnnotations(Callback<Void> savedCallback) {
        // Pages without annotations to save report completion at once with null. A null callback
        // is allowed.
        if (savedCallback != null) {
            savedCallback.onCompleted(null);
        }
    }

}
