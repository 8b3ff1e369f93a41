/*
 * Overlay that outlines a detected document as a closed four-sided shape in a chosen colour, with
 * an optional companion TextView for a status message. show converts the corner points to line
 * segments, stores the colour and text and redraws; hide makes both views gone.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.belrazo.mepsdk.R;

public class DocDetectView extends View {

    /**
     * In dp; init turns it into pixels, e.g. 3 dp at density 2.0 gives a 6 px stroke.
     */
    private static final int BORDER_WIDTH = 3;

    private Paint mPaint;
    private float[] mPoints;
    @ColorRes
    private int mColor;
    private float mDensity;
    private TextView mTextView;

    public DocDetectView(Context context) {
        super(context);
        init();
    }

    public DocDetectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocDetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(21)
    public DocDetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private float dp2px(float dpValue) {
        return mDensity * dpValue;
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;

        mColor = R.color.color_white;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp2px(BORDER_WIDTH));
    }

    /**
     * Unlike show, this does not check mTextView, so setTextView must have been called first.
     */
    void hide() {
        setVisibility(GONE);
        mTextView.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPoints != null) {
            mPaint.setColor(getResources().getColor(mColor));
            canvas.drawLines(mPoints, mPaint);
        }
    }

    void show(Point[] points, @ColorRes int color, String text) {
        setVisibility(View.VISIBLE);
        mapPoints(points);
        mColor = color;
        if (mTextView != null) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(text);
        }
        invalidate();
    }

    // Turns the corner points into line segments, each corner joined to the next one.
    private void mapPoints(Point[] points) {
        // A null array clears the outline, so onDraw draws nothing until show gets points again.
        if (points == null) {
            mPoints = null;
        } else {
            // The 16-float buffer (four corners times four floats per segment) is created once and
            // reused.
            if (mPoints == null) {
                mPoints = new float[16];
            }
            for (int i = 0; i < points.length; i++) {
                mPoints[i * 4] = points[i].x;
                mPoints[i * 4 + 1] = points[i].y;
                // The modulo wraps the last corner to the first: with corners A, B, C, D, i = 3
                // fills slots 12 to 15 with D then A, closing the shape. drawLines reads each
                // group of four floats as one line.
                mPoints[i * 4 + 2] = points[(i + 1) % 4].x;
                mPoints[i * 4 + 3] = points[(i + 1) % 4].y;
            }
        }
    }

    void setTextView(TextView textView) {
        mTextView = textView;
    }
}
