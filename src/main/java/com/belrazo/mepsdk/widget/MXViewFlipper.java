package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * ViewFlipper that remembers the children shown before, so goBack can return to the previous one.
 */
public class MXViewFlipper extends ViewFlipper {

    private final Deque<Integer> history = new ArrayDeque<>();

    public MXViewFlipper(Context context) {
        super(context);
    }

    public MXViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        int current = getDisplayedChild();
        if (current != whichChild) {
            history.push(current);
        }
        super.setDisplayedChild(whichChild);
    }

    /**
     * Shows the previously displayed child; false when there is none.
     */
    public boolean goBack() {
        if (history.isEmpty()) {
            return false;
        }
        super.setDisplayedChild(history.pop());
        return true;
    }
}
