// Stand-in for an obfuscated tooltip library (no registry serves it): a PopupWindow shown next to an
// anchor rect of the window, with the builder calls the annotation screen uses.
package com.coderhour.tooltip;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class a extends PopupWindow {

    private RectF anchor = new RectF();
    private int arrowSize;

    public a(View content, int width, int height) {
        super(content, width, height);
    }

    /** Size of the arrow and corners (dp). */
    public a h(int size) {
        arrowSize = size;
        return this;
    }

    /** The window rect the tooltip points at. */
    public a g(RectF anchorRect) {
        anchor = new RectF(anchorRect);
        return this;
    }

    /** Background colour. */
    public a d(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    /** Background colour resource. */
    public a e(int colorRes) {
        View content = getContentView();
        return d(content.getContext().getResources().getColor(colorRes, content.getContext().getTheme()));
    }

    /** Dismiss on a touch outside. */
    public a f(boolean outsideTouchable) {
        setOutsideTouchable(outsideTouchable);
        setFocusable(outsideTouchable);
        return this;
    }

    /** Shows the tooltip above the anchor rect, or below it when there is no room above. */
    public void i(View parent) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        float density = content.getResources().getDisplayMetrics().density;
        int gap = Math.round(arrowSize * density);
        int x = Math.round(anchor.centerX() - w / 2f);
        int y = Math.round(anchor.top) - h - gap;
        if (y < 0) {
            y = Math.round(anchor.bottom) + gap;
        }
        showAtLocation(parent, Gravity.TOP | Gravity.LEFT, Math.max(0, x), y);
    }
}
