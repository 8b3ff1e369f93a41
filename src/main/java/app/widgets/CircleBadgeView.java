/*
 * Draws a fixed-size round badge: an accent-filled circle with a white ring and, for any non-zero
 * position, that number centered in outlined text. The size ignores layout constraints and depends
 * only on the 40 dp diameter and the 2 dp stroke.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import util.display.DisplayUtils;

public class CircleBadgeView extends android.view.View {

    /**
     * Read when each badge is built, so changing it affects only badges created afterwards.
     */
    public static int accentColor = Color.parseColor("#5392FF");
    private int radius;
    private int position;
    private int strokeRadius;

    private Paint strokePaint;
    private Paint fillPaint;


    public CircleBadgeView(Context context, int position) {
        this(context, position, true);
    }

    public CircleBadgeView(Context context, int position, boolean translucent) {
        super(context);
        this.position = position;
        strokePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        // An alpha of 127 out of 255 makes the ring and the fill about half transparent.
        if (translucent) {
            strokePaint.setAlpha(127);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeRadius = DisplayUtils.dpToPx(context, 2);
        strokePaint.setStrokeWidth(strokeRadius);
        float textSize = DisplayUtils.spToPx(context, 17);
        strokePaint.setTextSize(textSize);

        fillPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        if (translucent) {
            fillPaint.setAlpha(127);
        }
        fillPaint.setStrokeWidth(0);

        radius = DisplayUtils.dpToPx(context, 40) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Offsetting the center by the stroke width keeps the ring, which is drawn centered on the
        // radius, inside the view.
        int x = radius + strokeRadius;
        int y = radius + strokeRadius;
        canvas.drawCircle(x, y, radius, fillPaint);
        canvas.drawCircle(x, y, radius, strokePaint);

        if (position != 0) {
            // Center the text on the circle.
            int xPos = (int) (x - strokePaint.measureText(String.valueOf(position))/2f);
            // Ascent is negative, so this lowers the baseline by half the text height; e.g. ascent
            // -16 and descent 4 put it 6 px below center.
            int yPos = (int) (y - ((strokePaint.descent() + strokePaint.ascent()) / 2f));

            canvas.drawText(String.valueOf(position), xPos, yPos, strokePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // At density 2, a 40 px radius and a 4 px stroke give an 88 by 88 px view.
        setMeasuredDimension(radius * 2 + strokeRadius * 2, radius * 2 + strokeRadius * 2);
    }

    @Override
    public CharSequence getContentDescription() {
        // Position 3, for example, reads as "Position3".
        return String.format("Position%d", position);
    }


}
