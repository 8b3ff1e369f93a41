/*
 * Shows a list of Group2 portals in a RecyclerView that only grows. Each row is inflated from a
 * layout and filled by PortalViewHolder.bind. Tapping a row passes that row's portal to the
 * PortalClickListener given at construction. Items are only ever appended through addItems, which
 * redraws the whole list.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import app.binder.model.Group2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PortalListAdapter extends RecyclerView.Adapter<PortalViewHolder> {
    private final Context context;
    private final List<Group2> items;
    /**
     * May be null, and then a click is only logged.
     */
    private PortalClickListener listener;

    public PortalListAdapter(Context context, PortalClickListener listener) {
        this.context = context;
        items = new ArrayList<>(3);
        this.listener = listener;
    }

    @NonNull
    @Override
    public PortalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mx_portal_list_item_layout, parent, false);
        PortalViewHolder holder = new PortalViewHolder(view);
        // The holder is marked not recyclable, so RecyclerView does not return it to the pool for
        // reuse with another portal.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PortalViewHolder holder, int position) {
        Group2 data = items.get(position);
        holder.bind(data);
        // The lambda captures the portal bound at this moment, and the listener receives that
        // portal.
        holder.itemView.setOnClickListener(v -> onItemClick(data, v));
    }

    /**
     * Handles the domain name item click.
     *
     * @param item the clicked portal
     * @param v    the clicked view
     */
    private void onItemClick(Group2 item, View v) {
        handleItemClick(item);
    }

    private void handleItemClick(Group2 item) {
        Log.d("PortalListAdapter", "handleItemClick: domain={}", item.getOrgDomain());
        if (listener != null) {
            listener.onPortalClicked(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(Collection<Group2> portals) {
        // Appends without removing earlier items, so passing the same collection twice shows each
        // portal twice.
        this.items.addAll(portals);
        notifyDataSetChanged();

    }
}
