package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay over the clipped page: the user drags a rectangle inside the bounds. While dragging the
 * listener hides the clip controls; when the finger lifts it shows them for the selected rect.
 */
public class ClipSelectionView extends View {

    /** Told about the selection: controls hidden while selecting, shown for a finished rect. */
    public interface FilterListener {
        void showClipControls(Rect rect);

        void hideClipControls();
    }

    /** Height of the drag handle drawn at the selection's edges, in pixels. */
    public final int handleHeight;

    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final Rect bounds = new Rect();
    private final Rect selection = new Rect();
    private FilterListener listener;
    private boolean active;
    private int startX;
    private int startY;

    public ClipSelectionView(Context context) {
        super(context);
        handleHeight = (int) (24 * context.getResources().getDisplayMetrics().density);
        shade.setColor(Color.argb(96, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(handleHeight / 8f);
    }

    public void setOnRectSelectedListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setBounds(Rect rect) {
        bounds.set(rect);
    }

    /** Starts selecting: the whole bounds are the first selection. */
    public void activate() {
        active = true;
        selection.set(bounds);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) {
            return false;
        }
        int x = Math.max(bounds.left, Math.min(bounds.right, (int) event.getX()));
        int y = Math.max(bounds.top, Math.min(bounds.bottom, (int) event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                selection.set(x, y, x, y);
                if (listener != null) {
                    listener.hideClipControls();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                selection.set(startX, startY, x, y);
                break;
            case MotionEvent.ACTION_UP:
                selection.set(startX, startY, x, y);
                selection.sort();
                if (listener != null && selection.width() != 0 && selection.height() != 0) {
                    listener.showClipControls(new Rect(selection));
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) {
            return;
        }
        Rect r = new Rect(Math.min(selection.left, selection.right), Math.min(selection.top, selection.bottom),
                Math.max(selection.left, selection.right), Math.max(selection.top, selection.bottom));
        canvas.drawRect(bounds.left, bounds.top, bounds.right, r.top, shade);
        canvas.drawRect(bounds.left, r.bottom, bounds.right, bounds.bottom, shade);
        canvas.drawRect(bounds.left, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, bounds.right, r.bottom, shade);
        canvas.drawRect(r, border);
    }
}
