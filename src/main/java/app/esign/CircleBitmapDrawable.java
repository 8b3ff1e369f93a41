/*
 * Draws a filled circle in the given color inside a white ring and centers a drawable resource
 * bitmap on it, sized from the canvas's shorter side.
 */
package app.esign;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AppContext;

/**
 * Creates a specified color circle background.
 */
public class CircleBitmapDrawable extends Drawable {
    private Paint ringPaint;
    private Paint fillPaint;
    // radius of Circle
    private int radius;
    private int imageResId;

    public CircleBitmapDrawable(int fillColor, int imageResId) {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        this.imageResId = imageResId;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The radius is recomputed from the canvas on every draw. For example, a 100x80 canvas
        // gives radius 40, so the circle is centered at (40,40) and touches the top and left
        // edges.
        radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(radius, radius, radius, ringPaint);
        // The fill radius is 4 pixels smaller than the ring, so the white shows as a 4-pixel
        // border.
        canvas.drawCircle(radius, radius, (radius - 4), fillPaint);
        // The bitmap is decoded on each draw and centered by subtracting half its width and height
        // from the circle's center.
        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), imageResId);
        canvas.drawBitmap(bitmap, radius - bitmap.getWidth() / 2, radius - bitmap.getHeight() / 2,
                new Paint());
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }
}
