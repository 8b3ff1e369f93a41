/*
 * Base holder that, unless built with clickable false, sends item taps to onItemClick with the
 * adapter position read at tap time and tags the view on long press.
 */
package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

public abstract class ClickableViewHolder extends RecyclerView.ViewHolder {
    public ClickableViewHolder(View v) {
        this(v, true);
    }

    public ClickableViewHolder(View v, boolean clickable) {
        super(v);
        if (clickable) {
            v.setLongClickable(true);
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.setTag(R.id.tag_key_1, "item_view");
                    v.setTag(R.id.tag_key_2, getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling such as a context menu still runs after tagging.
                    return false;
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, getAdapterPosition());
                }
            });
        }
    }

    public abstract void onItemClick(View v, int pos);

    public abstract void onBindItem(int pos);
}
