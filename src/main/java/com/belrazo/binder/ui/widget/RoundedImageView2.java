/*
 * Abstract image view that draws its drawable cut to a subclass-built clipPath and then strokes a
 * subclass-built borderPath with the border width and color read from XML. Subclasses fill both
 * paths in buildPath and buildBorderPath, which run only when layout bounds change. onDraw
 * replaces the ImageView drawing entirely: the drawable is rendered into an offscreen bitmap,
 * masked with DST_IN against a white fill of clipPath, and drawn at the view's top-left.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.R;

public abstract class RoundedImageView2 extends AppCompatImageView {
    /**
     * DST_IN keeps the drawable's pixels only where the mask is opaque, scaled by the mask's
     * alpha.
     */
    private static final PorterDuffXfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    protected Path clipPath;
    protected float borderWidth;
    protected int borderColor;

    protected Path borderPath;

    private Paint paint;
    private Paint borderPaint;

    public RoundedImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes come first because initPaints copies borderWidth into the border paint once;
        // a later change to borderWidth does not reach that paint.
        readAttributes(attrs);
        initPaints();
    }

    protected void readAttributes(AttributeSet attrs) {
        if (null != attrs) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AbsRoundImageView);
            borderWidth = typedArray.getDimension(R.styleable.AbsRoundImageView_riv_borderWidth, 0);
            borderColor = typedArray.getColor(R.styleable.AbsRoundImageView_riv_borderColor, 0);
            typedArray.recycle();
        }
    }

    private void initPaints() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        clipPath = new Path();
        borderPath = new Path();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(borderWidth);
    }

    protected abstract void buildPath();

    protected abstract void buildBorderPath();

    protected Bitmap getRoundBitmap() {
        int width = getWidth();
        int height = getHeight();

        // Sized to the view; before layout the size is 0, createBitmap throws, and the catch in
        // drawRoundedContent swallows it.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas roundedCanvas = new Canvas(output);
        Paint roundedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        roundedPaint.setColor(Color.WHITE);
        // The alpha of this fill, not its color, decides which pixels survive DST_IN.
        roundedCanvas.drawPath(clipPath, roundedPaint);

        return output;
    }

    private void drawRoundedContent(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!isInEditMode() && null != drawable) {
            try {
                Bitmap bitmap;
                if (drawable instanceof ColorDrawable) {
                    // ColorDrawable reports intrinsic size -1, which createBitmap rejects, so a
                    // view-sized bitmap stands in.
                    bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    // Other drawables render at their intrinsic size with no scaling, and the
                    // view-sized mask is applied from 0,0, so parts outside the view are cut off.
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas sourceCanvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, sourceCanvas.getWidth(), sourceCanvas.getHeight());
                drawable.draw(sourceCanvas);

                Bitmap mask = getRoundBitmap();
                paint.reset();
                paint.setFilterBitmap(false);
                paint.setXfermode(dstInXfermode);
                sourceCanvas.drawBitmap(mask, 0, 0, paint);
                // Cleared so the final copy onto the view canvas draws normally.
                paint.setXfermode(null);

                canvas.drawBitmap(bitmap, 0, 0, paint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void drawBorder(Canvas canvas) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);

        canvas.drawPath(borderPath, borderPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRoundedContent(canvas);
        drawBorder(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            buildPath();
            buildBorderPath();
        }
    }
}
