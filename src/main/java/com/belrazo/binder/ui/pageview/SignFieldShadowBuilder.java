/*
 * Draws the drag shadow for an e-sign field button, sized by the field's name and scaled by the
 * app's configured scale. The system calls onProvideShadowMetrics first, which fixes shadowWidth
 * and shadowHeight; onDrawShadow then paints inside that size. A checkbox field draws an outlined
 * box with an image from the configured path. Any other field draws a tinted, outlined box with
 * its name centered in it.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.esign.SignFieldButton;

import com.belrazo.mepsdk.R;

import config.AppConfig;
import core.AppContext;

class SignFieldShadowBuilder extends View.DragShadowBuilder {
    /**
     * The vertical touch offset inside the shadow, used unscaled.
     */
    private int anchorY;
    private int signColor;
    private float textSize;
    private float shadowWidth;
    private float shadowHeight;
    private Matrix scaleMatrix;
    private String fieldName;

    public SignFieldShadowBuilder(View view, int anchorY) {
        super(view);
        scaleMatrix = new Matrix();
        this.anchorY = anchorY;
        // Only a SignFieldButton sets fieldName, and both shadow callbacks call fieldName.equals,
        // so the dragged view must be one.
        if (view instanceof SignFieldButton) {
            SignFieldButton button = (SignFieldButton) view;
            signColor = button.getSignColor();
            fieldName = button.getSignFieldName();
            textSize = AppContext.getDimensionPixelSize(R.dimen.e_sign_min_text_size);
        }
    }

    private Paint createPaint(int color, Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        return paint;
    }

    private Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setColor(signColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Set after the color, so it overrides the color's own alpha with about half opacity.
        paint.setAlpha(127);
        paint.setStrokeWidth(AppContext.getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        return paint;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        RectF rect;
        float px = AppContext.getDimensionPixelSize(R.dimen.e_sign_field_default_corner);

        // Checkbox fields get an outline and image instead of a fill and label.
        if (!fieldName.equals(AppContext.getString(R.string.Checkbox))) {
            rect = new RectF(2, 2, shadowWidth, shadowHeight);
            canvas.drawRoundRect(rect, px, px, createPaint(withAlpha(0.2f, signColor), Paint.Style.FILL));
            canvas.drawRoundRect(rect, px, px, createStrokePaint());

            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            // The label size follows the scaled shadow height, e.g. 45 px text for a 60 px tall
            // shadow.
            textPaint.setTextSize(shadowHeight * 3 / 4);
            textPaint.setTextAlign(Paint.Align.CENTER);

            int cx = (int) shadowWidth / 2;
            // ascent is negative, so subtracting the average of descent and ascent moves the
            // baseline down until the glyphs sit centered on shadowHeight / 2.
            int cy = (int) (shadowHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
            canvas.drawText(fieldName, cx, cy, textPaint);
        } else {
            rect = new RectF(2, 2, shadowWidth, shadowHeight);
            canvas.drawRoundRect(rect, px, px, createStrokePaint());

            Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.getInstance().getCheckboxImagePath());
            // If the image can't be decoded, the shadow shows only the outline.
            if (bitmap == null) {
                return;
            }
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The image is inset by the checkbox padding on all four sides of the outline rect.
            Rect dst = new Rect((int)rect.left + AppContext.getDimensionPixelSize(R.dimen.e_sign_checkbox_padding),
                    (int)rect.top + AppContext.getDimensionPixelSize(R.dimen.e_sign_checkbox_padding),
                    (int)rect.right - AppContext.getDimensionPixelSize(R.dimen.e_sign_checkbox_padding),
                    (int)rect.bottom - AppContext.getDimensionPixelSize(R.dimen.e_sign_checkbox_padding));
            canvas.drawBitmap(bitmap, src, dst, new Paint());
        }
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        float scale = AppConfig.getInstance().getScale();
        scaleMatrix.setScale(scale, scale);

        // Every branch below replaces this width, so the shadow width depends only on the field
        // name and the default height.
        shadowWidth = getView().getWidth();
        shadowHeight = AppContext.getDimensionPixelSize(R.dimen.e_sign_field_default_height);
        if (fieldName.equals(AppContext.getString(R.string.Signature))) {
            shadowWidth = shadowHeight * 5;
        } else if (fieldName.equals(AppContext.getString(R.string.Initials))) {
            shadowWidth = shadowHeight * 4;
        } else if (fieldName.equals(AppContext.getString(R.string.Date))) {
            shadowWidth = shadowHeight * 5;
        } else if (fieldName.equals(AppContext.getString(R.string.Text))) {
            shadowWidth = shadowHeight * 4;
        } else {
            // Any other name, such as a checkbox, gets a square shadow.
            shadowWidth = shadowHeight;
        }

        float[] pts = new float[4];
        pts[0] = shadowWidth;
        pts[1] = shadowHeight;
        pts[2] = pts[3] = textSize;
        // A scale-only matrix multiplies every coordinate, so each of the two pairs is just
        // scaled; e.g. a Signature of 200 x 40 px at scale 1.5 becomes 300 x 60 px.
        scaleMatrix.mapPoints(pts);
        shadowWidth = pts[0];
        shadowHeight = pts[1];
        textSize = pts[2];

        // The rect runs from offset 2 up to shadowWidth and shadowHeight, so the extra 3 px keeps
        // its far edges and stroke inside the shadow; the example gives 303 x 63, touched at x
        // 150.
        shadowSize.set((int)shadowWidth + 3, (int)shadowHeight + 3);
        shadowTouchPoint.set((int)shadowWidth / 2, anchorY);
    }

    /**
     * Replaces the color's alpha byte with the clamped ratio, e.g. 0.2 gives 51, so the result is
     * 0x33 in the top byte plus the original RGB; adding works because the masked RGB has a zero
     * top byte.
     */
    private int withAlpha(float alphaRatio, int color) {
        int a = Math.min(255, Math.max(0, (int) (alphaRatio * 255.0f))) << 24;
        int rgb = 0x00ffffff & color;
        return a + rgb;
    }
}
