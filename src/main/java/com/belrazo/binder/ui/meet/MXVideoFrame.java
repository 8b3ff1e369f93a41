/*
 * A FrameLayout for a video view that passes its own clicks to one OnFrameClickListener. It hands
 * over the frame itself, so a single listener can serve several frames. After clearClickListener,
 * clicks no longer reach a listener that is still set.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {

    OnFrameClickListener eventListener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    // The cast holds because this handler is only ever installed on the frame
                    // itself.
                    eventListener.onFrameClick((MXVideoFrame) v);
                }
            }
        });
    }

    public void clearClickListener() {
        setOnClickListener(null);
    }

    public void setFloatMode(boolean isFloatMode) {

    }

    public void setOnEventListener(OnFrameClickListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface OnFrameClickListener {
        void onFrameClick(MXVideoFrame frame);
    }
}
