package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.branding.BrandingManager;
import com.belrazo.mepsdk.R;

public class ProgressLineView extends LinearLayout {

    public ProgressLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    private void initBackground() {
        // The track drawable. setProgress adds the filled part as a child view on top of it.
        Drawable bg = getContext().getResources().getDrawable(R.drawable.transaction_approve_process_line_bg);
        setBackground(bg);
    }

    /**
     * This value range be from 0~1
     */
    public void setProgress(float progress) {
        // Each call replaces the previous bar. A progress of exactly 0 leaves only the track.
        removeAllViews();
        if (progress == 0) {
            return;
        }
        View progressView = new View(getContext());
        Drawable bg;
        // Only an exact 1 selects the full-bar drawable.
        if (progress == 1) {
            bg = getContext().getResources().getDrawable(R.drawable.transaction_approve_process_value_bg_2);
        } else {
            bg = getContext().getResources().getDrawable(R.drawable.transaction_approve_process_value_bg_1);
        }
        bg.setColorFilter(BrandingManager.getInstance().getOverlayColorFilter());
        progressView.setBackground(bg);

        // The bar's weight is its share of the track's weight sum of 1, so it follows the track's
        // width, also when set before layout. Example: a 300 px track at 0.4 gives a 120 px bar.
        setWeightSum(1);
        LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress);
        progressView.setLayoutParams(layoutParams);

        addView(progressView);
    }


}
