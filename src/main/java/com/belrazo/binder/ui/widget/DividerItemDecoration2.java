/*
 * Draws a divider drawable between the items of a RecyclerView laid out by a LinearLayoutManager,
 * along whichever axis it scrolls. getItemOffsets reserves one divider's thickness before every
 * item except adapter position 0, and onDrawOver paints the divider into exactly that gap in front
 * of each attached child. A Filter2 can veto the divider per item, and an optional trailing
 * divider follows the last attached child. Any other layout manager makes both methods throw
 * IllegalStateException, and a null divider turns off offsets and drawing alike.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {
    public interface Filter2 {
        /**
         * Asked once per attached child during drawing; false skips only the divider in front of
         * that child, while its offset stays reserved.
         */
        boolean shouldDecorate(RecyclerView parent, int childPosition, long childId);
    }

    private Drawable divider;
    private Filter2 filter;
    private boolean showFirstDivider = false;
    private boolean showLastDivider = false;

    public DividerItemDecoration2(Context context, AttributeSet attrs) {
        // Reads the theme's android:listDivider drawable, which may be null if the theme defines
        // none.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration2(Drawable divider) {
        this.divider = divider;
    }

    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    public void setFilter(Filter2 filter) {
        this.filter = filter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (null == divider) {
            return;
        }
        // Position 0 gets no gap, and -1 (NO_POSITION, a view being removed) gets none either.
        if (parent.getChildPosition(view) < 1) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (null == divider) {
            super.onDrawOver(canvas, parent, state);
            return;
        }

        // Counts only attached children, not adapter items, so dividers are drawn only for what is
        // laid out.
        int itemCount = parent.getChildCount();
        int dividerSize;

        int start = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        int orientation = getOrientation(parent);
        // The cross-axis extent stays fixed inside the parent's padding; only the main-axis pair
        // is recomputed per child below.
        if (orientation == LinearLayoutManager.VERTICAL) {
            dividerSize = divider.getIntrinsicHeight();
            start = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            dividerSize = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Child index 0 is skipped only when it is adapter position 0, which has no offset.
        int startEdge = 0;
        if (!showFirstDivider && itemCount > 0
                && parent.getChildPosition(parent.getChildAt(0)) < 1) {
            startEdge += 1;
        }
        for (int i = startEdge; i < itemCount; i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildPosition(child);
            long childId = parent.getChildItemId(child);

            if (filter == null) {
                // draw divider for all items
            } else if (filter.shouldDecorate(parent, childPosition, childId)) {
                // draw divider for this item
            } else {
                continue; // skip drawing divider of this item
            }

            // The reserved gap lies outside the child's margins, which is why the margins are
            // subtracted.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider sits just outside the top margin. Example: top 100, topMargin 4 and
                // height 2 give bounds 94 to 96.
                top = child.getTop() - params.topMargin - dividerSize;
                bottom = top + dividerSize;
            } else {
                // Same rule sideways: left 200, leftMargin 0 and width 1 give bounds 199 to 200.
                start = child.getLeft() - params.leftMargin - dividerSize;
                right = start + dividerSize;
            }

            divider.setBounds(start, top, right, bottom);
            divider.draw(canvas);
        }

        // render the last divider
        if (showLastDivider && itemCount > 0) {
            // Sits just past the last attached child's end margin, in space getItemOffsets does
            // not reserve.
            View child = parent.getChildAt(itemCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom() + params.bottomMargin;
                bottom = top + dividerSize;
            } else {
                start = child.getRight() + params.rightMargin;
                right = start + dividerSize;
            }

            divider.setBounds(start, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
