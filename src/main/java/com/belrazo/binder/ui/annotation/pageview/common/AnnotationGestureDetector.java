package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

/**
 * Follows two-finger moves on a page and reports each step to its listener, with the change of
 * the distance between the fingers as the scale factor of that step.
 */
public class AnnotationGestureDetector {

    /** Told about each step of a two-finger move. */
    public interface AnnotationGestureListener {
        void onAnnotationEvent(AnnotationGestureDetector detector);
    }

    private final AnnotationGestureListener listener;
    private float previousSpan;
    private float currentSpan;
    private boolean inProgress;

    public AnnotationGestureDetector(AnnotationGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    currentSpan = previousSpan = span(event);
                    inProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    previousSpan = currentSpan;
                    currentSpan = span(event);
                    if (listener != null) {
                        listener.onAnnotationEvent(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() <= 2) {
                    inProgress = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                break;
            default:
                break;
        }
        return inProgress;
    }

    /** Ratio of the finger distance now to the one of the previous step (1 = unchanged). */
    public float getScaleFactor() {
        return previousSpan > 0 ? currentSpan / previousSpan : 1f;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
