/*
 * Detects the soft keyboard by watching the activity window's visible height on each global layout
 * pass. The first pass records a baseline. After that, a drop of more than 200px reports a show
 * and a rise of more than 200px reports a hide, and keyboardShown makes sure the two alternate.
 * The listener stays attached to the decor view's tree observer until removeListener is called.
 */
package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belrazo.util.Log;

public class SoftKeyboardListener {

    private View decorView;
    /**
     * Zero marks that no layout pass has been seen yet. Later it changes only when a show or hide
     * transition passes the threshold.
     */
    private int lastVisibleHeight;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Callback callback;

    private boolean keyboardShown = false;

    private SoftKeyboardListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // Height of the visible window frame.
                int currentVisibleHeight = rect.height();
                if (lastVisibleHeight == 0) {   // first time
                    lastVisibleHeight = currentVisibleHeight;
                    return;
                }
                if (lastVisibleHeight == currentVisibleHeight) {
                    return;
                }

                // For example, a baseline of 2000 that drops to 1200 reports a show with 2000, the
                // height before the keyboard. The baseline then becomes 1200. Smaller changes
                // leave the baseline as it is.
                if (lastVisibleHeight - currentVisibleHeight > 200 && !keyboardShown) {
                    if (callback != null) {
                        Log.d("SoftKeyboardListener", "onKeyboardShow()");
                        keyboardShown = true;
                        callback.onKeyboardShow(lastVisibleHeight);
                    }
                    // The baseline updates even when there is no callback, but keyboardShown stays
                    // false, so no hide is reported later.
                    lastVisibleHeight = currentVisibleHeight;
                }
                // Continuing the example, going from 1200 back to 2000 reports a hide with 2000,
                // the height after the keyboard closes.
                if ((currentVisibleHeight - lastVisibleHeight) > 200 && keyboardShown) {
                    if (callback != null) {
                        Log.d("SoftKeyboardListener", "onKeyboardHide()");
                        keyboardShown = false;
                        callback.onKeyboardHide(currentVisibleHeight);
                    }
                    lastVisibleHeight = currentVisibleHeight;
                }
            }
        };
        // Registered as soon as the object is built, so the caller must keep the instance in order
        // to detach it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * The callback is set only after the constructor has registered the listener.
     */
    public static SoftKeyboardListener setListener14(Activity activity, Callback cb) {
        Log.d("SoftKeyboardListener", "setListener()");

        SoftKeyboardListener container = new SoftKeyboardListener(activity);
        container.setCallback(cb);
        return container;
    }

    /**
     * Has to be called, for example when the activity is torn down, so the observer stops calling
     * into this object.
     */
    public void removeListener() {
        Log.d("SoftKeyboardListener", "removeGlobalLayoutListener()");
        if (decorView != null && layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    private void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onKeyboardShow(int visibleHeight);

        void onKeyboardHide(int visibleHeight);
    }



    public static SoftKeyboardListener register(Activity activity, Callback cb) {
        return setListener14(activity, cb);
    }
}
