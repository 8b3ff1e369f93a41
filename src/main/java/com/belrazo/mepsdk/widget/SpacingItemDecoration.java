/*
 * Sets horizontal offsets for RecyclerView items. The first item gets startMargin on its left.
 * Every item but the last gets endMargin on its right. The last item gets lastItemRightMargin, or,
 * when that resource resolves to 0, a value worked out from its measured width and cached in the
 * field. A single-item list gets both the left start margin and the last-item right offset.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int startMargin;
    private final int endMargin;
    /**
     * Not final: when the resource gives 0, computeLastItemRight overwrites it once.
     */
    private int lastItemRightMargin;

    public SpacingItemDecoration(Context context, @DimenRes int startMargin, @DimenRes int lastItemRightMargin, @DimenRes int endMargin) {
        this.startMargin = context.getResources().getDimensionPixelOffset(startMargin);
        this.endMargin = context.getResources().getDimensionPixelOffset(endMargin);
        this.lastItemRightMargin = context.getResources().getDimensionPixelOffset(lastItemRightMargin);
    }

    private int computeLastItemRight(View view, RecyclerView parent) {
        // While the item is not yet measured (width 0), nothing is cached and 0 is returned; a
        // later call tries again. Once cached, the value stays even if sizes change. Example:
        // parent 1080, item 600, endMargin 40 gives (480 + 40) / 2 = 260.
        if (lastItemRightMargin == 0) {
            int parentWidth = parent.getMeasuredWidth();
            int itemWidth = view.getMeasuredWidth();
            if (itemWidth != 0) {
                lastItemRightMargin = (parentWidth - itemWidth + endMargin) / 2;
            }
        }
        return lastItemRightMargin;
    }

    private boolean isFirstItem(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            return true;
        }

        return false;
    }

    private boolean isLastItem(View view, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int childCount = adapter.getItemCount();
        int position = parent.getChildAdapterPosition(view);
        if (position == childCount - 1) {
            return true;
        }

        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call zeroes outRect, so top and bottom stay 0 and only left and right are set
        // below.
        super.getItemOffsets(outRect, view, parent, state);

        if (isFirstItem(view, parent)) {
            outRect.left = this.startMargin;
        }

        if (isLastItem(view, parent)) {
            int margin = computeLastItemRight(view, parent);
            outRect.right = margin;
        } else {
            outRect.right = this.endMargin;
        }
    }
}
