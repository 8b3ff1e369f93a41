package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the timeline lists. A long press on an item opens the list's context menu with
 * the item's position as an AdapterContextMenuInfo, as the timeline's menu handlers expect.
 */
public class MXRecyclerView extends RecyclerView {
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public MXRecyclerView(Context context) {
        super(context);
    }

    public MXRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        View item = findContainingItemView(originalView);
        int position = item == null ? NO_POSITION : getChildAdapterPosition(item);
        if (position == NO_POSITION) {
            return false;
        }
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(item, position, getAdapter().getItemId(position));
        return super.showContextMenuForChild(originalView);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }
}
