/*
 * Holds one RecyclerView row and caches its child views by resource id, so repeated binding
 * searches the hierarchy only once per id.
 */
package com.belrazo.binder.ui.meet.participant;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ParticipantViewHolder extends RecyclerView.ViewHolder
{

    private SparseArray<View> views = new SparseArray<>();

    public ParticipantViewHolder(View itemView)
    {
        super(itemView);
    }

    /**
     * Unchecked cast; a missing id caches null, so lookup repeats.
     */
    public <T extends View> T findView(int resId)
    {
        View v = views.get(resId);

        if (v == null) {
            v = itemView.findViewById(resId);
            views.put(resId, v);
        }

        return (T) v;
    }

    public ParticipantViewHolder setTextOf(int resId, String text)
    {
        TextView tv = findView(resId);
        tv.setText(text);

        return this;
    }

}
