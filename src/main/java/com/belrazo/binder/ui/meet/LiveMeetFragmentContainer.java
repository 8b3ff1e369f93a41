/*
 * A FrameLayout that reports single taps to a listener without taking touches away from its
 * children. Each event goes to a gesture detector first and is then dispatched normally.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import core.AppContext;

public class LiveMeetFragmentContainer extends FrameLayout {
    private static final String TAG = LiveMeetFragmentContainer.class.getSimpleName();

    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(AppContext.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after the detector has ruled out a double tap. The return value has no
            // effect, because dispatchTouchEvent ignores the detector's result.
            if (null != listener)
                listener.onSingleTap();
            return false;
        }
    });

    private OnSingleTapListener listener;

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        // The event still goes to the children whether or not the detector recognized a tap.
        return super.dispatchTouchEvent(ev);
    }

    void setMotionEventListener(OnSingleTapListener listener) {
        this.listener = listener;
    }

    public interface OnSingleTapListener {
        void onSingleTap();
    }
}
