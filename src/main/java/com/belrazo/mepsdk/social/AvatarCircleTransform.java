/*
 * Turns a loaded image into a square bitmap holding a circular avatar, for use as an image-loading
 * transformation. The constructor fixes the colours of the label and of the inner disc; transform
 * hands each load to cropCircle, which paints a surface-coloured disc and an inset disc, then
 * draws either the text label or the image at half its center-crop size. updateDiskCacheKey puts
 * the disc colour and the text into the cache key.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import core.AppContext;
import util.StringUtils;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class AvatarCircleTransform extends BitmapTransformation {
    private Paint borderPaint;
    private Paint textPaint;
    private String text;
    private Context context;

    /**
     * enabled only picks the disc colour, theme primary or the disabled colour; the label always
     * uses primary.
     */
    AvatarCircleTransform(boolean enabled, String text, Context context) {
        this.context = context;
        Paint paint = new Paint();
        this.borderPaint = paint;
        paint.setDither(true);
        this.borderPaint.setAntiAlias(true);
        Paint labelPaint = new Paint();
        this.textPaint = labelPaint;
        labelPaint.setColor(MaterialColors.getColor(this.context, R.attr.colorPrimary, 0));
        this.text = text;
        if (enabled) {
            this.borderPaint.setColor(MaterialColors.getColor(this.context, R.attr.colorPrimary, 0));
        } else {
            this.borderPaint.setColor(MaterialColors.getColor(this.context, R.attr.colorOnDisabled, 0));
        }
    }

    public Bitmap cropCircle(@NonNull BitmapPool bitmapPool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        // The output side is the shorter requested side, and scale is the center-crop factor that
        // makes the image cover it. Example: size 100 and a 200x100 image give scale max(0.5, 1) =
        // 1, left -50 and top 0.
        int size = Math.min(outWidth, outHeight);
        float diameter = size;
        float radius = diameter / 2.0f;
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        float left = (diameter - scaledWidth) / 2.0f;
        float top = (diameter - scaledHeight) / 2.0f;
        Matrix matrix = new Matrix();
        // Only half the cover scale is applied, so the copy is 100x50 in the example.
        matrix.postScale(scale * 0.5f, scale * 0.5f);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Bitmap result = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // LightingColorFilter multiplies each pixel's RGB by the first argument's channels and
        // adds the second, here the theme surface colour.
        bitmapPaint.setColorFilter(new LightingColorFilter(-16777216, MaterialColors.getColor(this.context, R.attr.colorSurface, 0)));
        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(MaterialColors.getColor(this.context, R.attr.colorSurface, 0));
        canvas.drawCircle(radius, radius, radius, backgroundPaint);
        if (this.borderPaint != null) {
            // The paint keeps the default fill style, so this is a solid disc inset by the
            // dimension, leaving a surface-coloured rim.
            canvas.drawCircle(radius, radius, radius - AppContext.getDimension(R.dimen.dimen_4), this.borderPaint);
        }
        if (!StringUtils.isEmpty(this.text)) {
            this.textPaint.setTextSize(50.0f);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetricsInt fontMetricsInt = this.textPaint.getFontMetricsInt();
            Rect rect = new Rect(0, 0, size, size);
            int rectTop = rect.top;
            // Baseline that centers the text vertically in the circle
            int baseline = (((rect.height() - (fontMetricsInt.bottom - fontMetricsInt.top)) / 2) + rectTop) - fontMetricsInt.top;
            // Example: with size 100 and font metrics top -46 and bottom 12, the baseline is (100
            // - 58) / 2 + 46 = 67.
            canvas.drawText(this.text, rect.centerX(), baseline, this.textPaint);
        } else {
            // left + scaledWidth/4 centres the half-size image; in the example x = 0 and y = 25,
            // so it spans 0..100 by 25..75 around the centre.
            canvas.drawBitmap(scaledBitmap, (int) (left + ((scaledWidth * 0.5f) / 2.0f)), (int) (top + ((scaledHeight * 0.5f) / 2.0f)), bitmapPaint);
        }
        return result;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool bitmapPool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        return cropCircle(bitmapPool, bitmap, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Disc colour and text are in the key, so enabled and disabled avatars, or different
        // labels, get separate cache entries.
        messageDigest.update((AvatarCircleTransform.class.getName() + borderPaint.getColor() + text).getBytes(StandardCharsets.UTF_8));
    }
}
