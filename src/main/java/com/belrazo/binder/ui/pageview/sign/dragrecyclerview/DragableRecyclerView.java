package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.swipemenu.SwipeMenu;
import app.swipemenu.SwipeMenuCreator;
import app.swipemenu.SwipeMenuItem;

/**
 * A RecyclerView whose rows can be reordered by long-press drag and that opens a row's swipe menu
 * (built by the SwipeMenuCreator) when the row is swiped to the left.
 */
public class DragableRecyclerView extends RecyclerView {

    /** Drag callbacks, as ItemTouchHelper.Callback gives them. */
    public interface OnItemDragListener {
        void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, int from,
                     RecyclerView.ViewHolder target, int to, int x, int y);

        void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        boolean isItemViewSwipeEnabled();

        void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);
    }

    /** A click on a swipe menu item: the row's adapter position, the adapter, the menu, the item index. */
    public interface OnSwipedMenuItemClickListener {
        void onItemClick(int adapterPosition, RecyclerView.Adapter<?> adapter, SwipeMenu menu, int menuPosition);
    }

    private SwipeMenuCreator menuCreator;
    private OnItemDragListener dragListener;
    private OnSwipedMenuItemClickListener menuItemClickListener;
    private boolean swipeEnable;
    private boolean longPressDragEnabled;
    private final GestureDetector gestureDetector;

    public DragableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new ItemTouchHelper(new DragCallback()).attachToRecyclerView(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || !swipeEnable || menuCreator == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                if (dx >= 0 || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                View row = findChildViewUnder(e1.getX(), e1.getY());
                if (row == null) {
                    return false;
                }
                showMenu(row, getChildAdapterPosition(row));
                return true;
            }
        });
    }

    private void showMenu(View row, int adapterPosition) {
        if (adapterPosition == NO_POSITION) {
            return;
        }
        SwipeMenu menu = new SwipeMenu();
        menuCreator.onCreateMenu(menu);
        PopupMenu popup = new PopupMenu(getContext(), row);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            popup.getMenu().add(0, i, i, item.getText());
        }
        popup.setOnMenuItemClickListener(item -> {
            if (menuItemClickListener != null) {
                menuItemClickListener.onItemClick(adapterPosition, getAdapter(), menu, item.getItemId());
            }
            return true;
        });
        popup.show();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.menuCreator = creator;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        this.dragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setSwipeEnable(boolean enable) {
        this.swipeEnable = enable;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        this.longPressDragEnabled = enabled;
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipe = dragListener != null && dragListener.isItemViewSwipeEnabled() ? ItemTouchHelper.LEFT : 0;
            return makeMovementFlags(drag, swipe);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return longPressDragEnabled;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return dragListener != null && dragListener.isItemViewSwipeEnabled();
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder source, @NonNull ViewHolder target) {
            return true;
        }

        @Override
        public void onMoved(@NonNull RecyclerView recyclerView, @NonNull ViewHolder source, int fromPos,
                            @NonNull ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
            if (dragListener != null) {
                dragListener.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
            }
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (dragListener != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                dragListener.onSelectedChanged(viewHolder, actionState);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.clearView(recyclerView, viewHolder);
            }
        }
    }
}
