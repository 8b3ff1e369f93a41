package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress of a step group: a bar filled by done/required, coloured by the group's state
 * (100 in progress, 200 done, other values not started).
 */
public class MXGroupStepsProgressView extends View {

    private int state;
    private int done;
    private int required;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public MXGroupStepsProgressView(Context context) {
        this(context, null);
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setProgress(int done, int required) {
        this.done = done;
        this.required = required;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        rect.set(0, 0, getWidth(), h);
        paint.setColor(0x1F000000);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        if (required > 0 && done > 0) {
            rect.right = getWidth() * Math.min(1f, done / (float) required);
            paint.setColor(state == 200 ? 0xFF2E7D32 : 0xFF1565C0);
            canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        }
    }
}
