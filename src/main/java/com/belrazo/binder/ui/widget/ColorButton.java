package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Annotation tool button: a circle filled with the tool colour, its radius growing with the
 * stroke size.
 */
public class ColorButton extends View implements Observer {

    private int filledColor = 0xFF000000;
    private int strokeSize = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int color) {
        this.filledColor = color;
        invalidate();
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    public void setStrokeSize(int size) {
        this.strokeSize = size;
        invalidate();
    }

    /**
     * The annotation panel's stroke size changed (notified as an Integer).
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof Integer) {
            setStrokeSize((Integer) arg);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float max = Math.min(getWidth(), getHeight()) / 2f;
        float r = Math.min(max, max / 3f + strokeSize * getResources().getDisplayMetrics().density);
        paint.setColor(filledColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
