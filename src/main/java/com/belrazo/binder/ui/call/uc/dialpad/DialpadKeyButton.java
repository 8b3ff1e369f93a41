package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One key of the dial pad (KeypadView): a frame holding the key's number and letters, which
 * tells its listener when an accessibility service presses it.
 */
public class DialpadKeyButton extends FrameLayout {

    /** Told when the key goes down (true) or up (false). */
    public interface OnPressedListener {
        void onPressed(android.view.View view, boolean pressed);
    }

    private OnPressedListener onPressedListener;

    public DialpadKeyButton(Context context) {
        super(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPressedListener(OnPressedListener listener) {
        this.onPressedListener = listener;
    }

    /**
     * A click from an accessibility service presses and releases the key (touches reach the
     * KeypadView's touch listener instead).
     */
    @Override
    public boolean performAccessibilityAction(int action, android.os.Bundle arguments) {
        if (action == android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK && onPressedListener != null) {
            onPressedListener.onPressed(this, true);
            onPressedListener.onPressed(this, false);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
