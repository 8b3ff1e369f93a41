/*
 * An ImageView that can draw a badge dot in its top-right corner. setShowDot toggles the dot and
 * redraws. onMeasure places the dot so its ring touches the top and right edges, and onDraw paints
 * the image, then a filled dot in colorNegative, then a ring in the surface color that cuts a
 * border around it.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

public class RedDotImageView extends AppCompatImageView {
    /**
     * Dot radius, 4 dp in px, and ring width, 2 dp in px, both set in init.
     */
    private float dotRadius;
    private float strokeWidth;
    private float dotCenterX;
    private float dotCenterY;
    private boolean showDot;


    private final Paint paint = new Paint();
    private Xfermode xfermode = null;

    public RedDotImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
        invalidate();
    }

    public RedDotImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showDot = false;
        init();
    }

    private void init() {
        dotRadius = DimenUtil.dpToPx(getContext(), 4f);
        strokeWidth = DimenUtil.dpToPx(getContext(), 2f);
        paint.setAntiAlias(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showDot) {
            int count = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 drawing goes into an offscreen layer that is merged back at
                // restoreToCount. Below that, no layer is saved and count stays 0.
                count = canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(), null, Canvas.ALL_SAVE_FLAG);
            }
            super.onDraw(canvas);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorNegative));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(dotCenterX, dotCenterY, dotRadius, paint);

            paint.setColor(MaterialColors.getColor(this, R.attr.colorSurface));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // SRC writes the ring color over the image and the dot's edge instead of blending with
            // them. The mode is cleared right after so later fills blend normally.
            paint.setXfermode(xfermode);
            // A stroke is centred on its path, so radius + stroke/2 puts the ring's inner edge on
            // the dot's edge. Example at density 2: radius 8 px and stroke 4 px give a path radius
            // of 10 px, and the ring covers 8 to 12 px.
            canvas.drawCircle(dotCenterX, dotCenterY, dotRadius + strokeWidth / 2f, paint);
            paint.setXfermode(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.restoreToCount(count);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final float viewWidth = getMeasuredWidth();
        // The centre sits radius + stroke in from the top and right, so the ring's outer edge
        // touches both. Example: a 96 px wide view with radius 8 and stroke 4 gives a centre of
        // (84, 12).
        dotCenterX = viewWidth - dotRadius - strokeWidth;
        dotCenterY = dotRadius + strokeWidth;
    }
}
