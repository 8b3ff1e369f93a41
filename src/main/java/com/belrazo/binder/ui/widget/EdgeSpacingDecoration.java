/*
 * Spaces items of a horizontal RecyclerView list: the first item gets left edge spacing, every
 * item but the last gets right item spacing, and the last gets a right margin that is either
 * configured or computed to center it. First and last are found by comparing the adapter position
 * with zero and with the adapter's item count minus one.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int edgeSpacing;
    private final int itemSpacing;
    /**
     * Not final because computeLastItemMargin caches its computed value here.
     */
    private int lastItemMargin;

    public EdgeSpacingDecoration(Context context, @DimenRes int edgeSpacingId, @DimenRes int lastItemId, @DimenRes int itemSpacingId) {
        edgeSpacing = context.getResources().getDimensionPixelOffset(edgeSpacingId);
        itemSpacing = context.getResources().getDimensionPixelOffset(itemSpacingId);
        lastItemMargin = context.getResources().getDimensionPixelOffset(lastItemId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A single item is both first and last, so it gets the edge spacing on the left and the
        // last-item margin on the right.
        if (isFirstItem(view, parent)) {
            outRect.left = edgeSpacing;
        }
        if (isLastItem(view, parent)) {
            outRect.right = computeLastItemMargin(view, parent);
        } else
            outRect.right = itemSpacing;
    }

    // When no margin is configured, computes one that centers the last item and keeps it.
    private int computeLastItemMargin(View view, RecyclerView parent) {
        if (lastItemMargin != 0) {
            return lastItemMargin;
        }

        // Example: parent 1080 px, item 600 px and item spacing 20 px give (1080 - 600 + 20) / 2 =
        // 250, reused for every later call. While the item is unmeasured (width 0), 0 is returned
        // and the computation is retried on the next pass.
        int parentWidth = parent.getMeasuredWidth();
        int viewWidth = view.getMeasuredWidth();
        if (viewWidth != 0) {
            lastItemMargin = (parentWidth - viewWidth + itemSpacing) / 2;
        }
        return lastItemMargin;
    }

    private boolean isFirstItem(View view, RecyclerView parent) {
        int itemPosition = parent.getChildAdapterPosition(view);
        return (itemPosition == 0);
    }

    private boolean isLastItem(View view, RecyclerView parent) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int adapterSize = parent.getAdapter().getItemCount();
        return (itemPosition == adapterSize - 1);
    }
}
