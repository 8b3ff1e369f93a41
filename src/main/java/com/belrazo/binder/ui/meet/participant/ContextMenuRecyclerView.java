/*
 * Gives context menus for RecyclerView children the adapter position and item id of the pressed
 * child. showContextMenuForChild stores a ChildMenuInfo in a field before asking the superclass to
 * show the menu, and getContextMenuInfo returns that field.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {

    public static class ChildMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;
        public final long itemId;

        public ChildMenuInfo(int position, long itemId) {
            this.position = position;
            this.itemId = itemId;
        }
    }

    /**
     * Holds the info of the last child a menu was requested for; null until the first request.
     */
    private ChildMenuInfo menuInfo;

    /**
     * Records the adapter position and item id of the child so that the menu info
     * returned by getContextMenuInfo() can be passed to the context menu.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        boolean result = false;

        final int position = getChildPosition(originalView);
        // A negative position means the view has no adapter position; no menu is shown, false is
        // returned and the previous menuInfo stays.
        if (position >= 0) {
            final long id = getAdapter().getItemId(position);
            // Stored before the superclass call, because the menu built during that call takes its
            // info from getContextMenuInfo.
            menuInfo = new ChildMenuInfo(position, id);
            result = super.showContextMenuForChild(originalView);
        }

        return result;
    }

    public ContextMenuRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }
}
