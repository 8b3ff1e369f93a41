// Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
// serves: told when an item was dragged to a new place or swiped away.
package com.wonshinhyo.dragrecyclerview;

public interface OnItemDragListener {

    void onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
