// Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
// serves: an adapter over a list whose items can be dragged (moved) or swiped away.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public abstract class DragAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Context context;
    protected List<T> data;
    private OnItemDragListener dragListener;
    private boolean longPressDragEnabled;
    private boolean handleDragEnabled;
    private boolean swipeEnabled;
    private ItemTouchHelper touchHelper;

    public DragAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        this.dragListener = listener;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        this.longPressDragEnabled = enabled;
    }

    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    /** Drag started from a handle view: {@link #startDrag}. */
    public void setHandleDragEnabled(boolean enabled) {
        this.handleDragEnabled = enabled;
    }

    public boolean isHandleDragEnabled() {
        return handleDragEnabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    void setTouchHelper(ItemTouchHelper helper) {
        this.touchHelper = helper;
    }

    public void startDrag(RecyclerView.ViewHolder holder) {
        if (touchHelper != null && handleDragEnabled) {
            touchHelper.startDrag(holder);
        }
    }

    boolean moveItem(int from, int to) {
        if (data == null || from < 0 || to < 0 || from >= data.size() || to >= data.size()) {
            return false;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        if (dragListener != null) {
            dragListener.onItemMoved(from, to);
        }
        return true;
    }

    void swipeItem(int position) {
        if (data == null || position < 0 || position >= data.size()) {
            return;
        }
        data.remove(position);
        notifyItemRemoved(position);
        if (dragListener != null) {
            dragListener.onItemSwiped(position);
        }
    }
}
