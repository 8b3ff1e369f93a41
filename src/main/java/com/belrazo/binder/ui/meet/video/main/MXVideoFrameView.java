/*
 * Wraps one MXVideoSurfaceContainerView in a background that follows the selected state. When
 * selected, a thin accent-colored ring surrounds black; otherwise the background is plain gray.
 * The container is laid out with a 2 px inset, so that strip of background shows as the frame.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.branding.BrandingManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

/**
 * This class can display MXVideoSurfaceContainerView in highlight or not selected status
 */
public class MXVideoFrameView extends ConstraintLayout {
    private MXVideoSurfaceContainerView surfaceContainer;

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Layer 0 is a solid accent fill and layer 1 is black inset on every side, so only a thin
     * accent ring shows. StateListDrawable uses the first matching state, so the empty state set
     * must be added last as the fallback.
     */
    private Drawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(BrandingManager.getInstance().getAccentColor());

        GradientDrawable blackDrawable = new GradientDrawable();
        blackDrawable.setShape(GradientDrawable.RECTANGLE);
        blackDrawable.setColor(Color.BLACK);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable, blackDrawable});

        // The ring width is 2 dp converted to pixels for the current density.
        int width = DimenUtil.dpToPx(getContext(), 2);
        layerDrawable.setLayerInset(1, width, width, width, width);

        ColorDrawable nonselected = new ColorDrawable(Color.GRAY);

        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, layerDrawable);
        stateDrawable.addState(new int[]{}, nonselected);

        return stateDrawable;
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.partial_video_frame_view, this);
        setBackground(createBackground());


        surfaceContainer = (MXVideoSurfaceContainerView) super.findViewById(R.id.video_container);
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are in local coordinates. A 200x100 frame places the container at (2,2) to
        // (198,98).
        surfaceContainer.layout(2, 2, r - l - 2, b - t - 2);
    }

    /**
     * Passes the listener straight to the wrapped container.
     */
    public void setOnSurfaceContainerViewListener(MXVideoSurfaceContainerView.SurfaceContainerListener listener) {
        surfaceContainer.setOnSurfaceContainerViewListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public void setSurfaceFrameColor(int color) {
    }
}
