package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.mepsdk.R;

/**
 * Small indeterminate spinner shown while an item is being processed.
 */
public class ProcessingView extends FrameLayout {

    public ProcessingView(Context context) {
        this(context, null);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The app's own spinner drawable (the framework default does not inflate everywhere).
        ProgressBar bar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.toolbar_item_progress, this, false);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void start() {
        show();
    }
}
