// Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
// serves: a RecyclerView whose DragAdapter items can be dragged to a new place.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragRecyclerView extends RecyclerView {

    private ItemTouchHelper touchHelper;

    public DragRecyclerView(@NonNull Context context) {
        super(context);
    }

    public DragRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
            touchHelper = null;
        }
        if (adapter instanceof DragAdapter) {
            final DragAdapter<?> drag = (DragAdapter<?>) adapter;
            touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(@NonNull RecyclerView rv, @NonNull ViewHolder vh) {
                    int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    int swipeFlags = drag.isSwipeEnabled() ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return drag.isLongPressDragEnabled();
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return drag.isSwipeEnabled();
                }

                @Override
                public boolean onMove(@NonNull RecyclerView rv, @NonNull ViewHolder from, @NonNull ViewHolder to) {
                    return drag.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                }

                @Override
                public void onSwiped(@NonNull ViewHolder vh, int direction) {
                    drag.swipeItem(vh.getAdapterPosition());
                }
            });
            touchHelper.attachToRecyclerView(this);
            drag.setTouchHelper(touchHelper);
        }
    }
}
