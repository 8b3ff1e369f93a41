package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Small indeterminate spinner shown while an item is being processed.
 */
public class ProcessingView extends FrameLayout {

    public ProcessingView(Context context) {
        this(context, null);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void start() {
        show();
    }
}
