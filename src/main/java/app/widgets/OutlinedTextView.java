/*
 * Shows text with an optional coloured outline, drawing a stroke pass and then a fill pass on
 * every draw.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class OutlinedTextView extends TextView {

    private Integer fillColor;
    private Integer strokeColor;
    private float strokeWidth;

    public OutlinedTextView(Context context, Integer fillColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        super(context);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // fontSize arrives in pixels while setTextSize takes sp, so it is divided by
        // scaledDensity; e.g. 30 px at scaledDensity 2 becomes 15 sp, which renders at 30 px.
        setTextSize(fontSize / metrics.scaledDensity);
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // The outline is skipped when no stroke colour is given, when the colour is the
        // Integer.MIN_VALUE sentinel, or when the width is not positive.
        if (strokeColor != null && strokeColor != Integer.MIN_VALUE && strokeWidth > 0) {
            setTextColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        Integer mFillColor = fillColor;
        // A null fill colour falls back to black.
        if (mFillColor  == null) {
            mFillColor  = Color.BLACK;
        }
        setTextColor(mFillColor );
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }
}
