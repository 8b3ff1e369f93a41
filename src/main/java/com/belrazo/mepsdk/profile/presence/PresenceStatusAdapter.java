/*
 * Shows presence status choices as radio rows and works out which row reflects the current
 * presence. setItems and setPresence each store their input, rerun updateSelection and redraw the
 * whole list, so either may be called first; until a presence is set, no row is checked. Row
 * clicks only call onSelect on the listener and leave the checked row alone, so the selection
 * moves only when new items or a new presence arrive. While the presence is busy, or has status
 * 200 without being customized, rows are dimmed and can't be selected.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import app.callback.PresenceInteractor;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * data items to choose from.
 */
class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.StatusViewHolder> {

    interface StatusActionListener {
        void onDelete(PresenceMessage message);

        void onEdit(PresenceMessage message);

        void onSelect(PresenceMessage message);
    }

    private PresenceInteractor.PresenceData presence;
    private final List<PresenceMessage> items = new ArrayList<>();
    private final StatusActionListener listener;
    /**
     * Row whose radio is checked, or -1 when nothing matches the presence.
     */
    private int selectedPosition = -1;

    PresenceStatusAdapter(StatusActionListener listener) {
        this.listener = listener;
    }

    private static boolean isSelectable(PresenceInteractor.PresenceData presence) {
        if (presence == null) return false;
        if (presence.isBusy()) {
            return false;
        }
        if (presence.status == 200
                && !presence.isCustomized) {
            return false;
        }
        return true;
    }

    private boolean isMatch2(PresenceMessage item) {
        // Only reached from updateSelection after presence has been checked for null, since
        // presence is read unguarded here.
        Log.v("PresenceStatusAdapter", "isMatch() Current presence ={}, status={}", new Object[]{presence, item});
        // Status must be equal first; a presence with status 200 and type "away" then matches the
        // Away preset through the type check, while the Busy preset fails it because its type is
        // null.
        if (item.status != presence.status) return false;
        if (TextUtils.isEmpty(presence.type) && TextUtils.isEmpty(item.type)) {
            // When neither side has a type, a customized presence that has a title or message
            // matches only an item with index -1 whose title and content equal it.
            if (presence.isCustomized && (!TextUtils.isEmpty(presence.title) || !TextUtils.isEmpty(presence.message))) {
                if (item.isCustom()) return false;
                return item.title.equals(presence.title)
                        && item.content.equals(presence.message);
            }
        } else {
            return TextUtils.equals(item.type, presence.type);
        }
        // Otherwise any item with a non-negative index and the same status matches, so a
        // status-100 presence with no type that is not customized picks the Available preset.
        return item.isCustom();
    }

    @NonNull
    @Override
    public StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.mep_presence_edit_status_item, parent, false);
        StatusViewHolder holder = new StatusViewHolder(view);
        // Holders are kept out of the recycled pool.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {
        final PresenceMessage message = items.get(position);
        boolean selectable = isSelectable(presence);

        holder.topBorder.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.radioButton.setChecked(selectedPosition == position);
        holder.radioButton.setEnabled(isSelectable(presence));

        holder.iconView.setStatus(message.status);
        // dim the icon when the status cannot be selected
        holder.iconView.setAlpha(selectable ? 255 : 0xff/5);
        // Rows with no content, and the Away row whatever its content, show only the title; other
        // rows show the title and the quoted content.
        if (TextUtils.isEmpty(message.content) || "away".equals(message.type)) {
            holder.titleOnlyView.setVisibility(View.VISIBLE);
            holder.titleOnlyView.setText(message.title);
            holder.titleView.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.GONE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(message.title);
            holder.messageView.setVisibility(View.VISIBLE);
            holder.messageView.setText(AppContext.getFormattedString(R.string.double_quotation, message.content));
            holder.titleOnlyView.setVisibility(View.GONE);
        }
        // Non-selectable rows get a null listener, so clicks do nothing; the already checked row
        // ignores clicks too.
        holder.itemView.setOnClickListener(selectable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == selectedPosition) {
                    return;
                }
                listener.onSelect(message);
            }
        } : null);
        // Only items with index -1 get the edit and delete menu.
        holder.actionView.setVisibility(message.isCustom() ? View.GONE : View.VISIBLE);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.getMenuInflater().inflate(R.menu.menu_presence_customized_message_actions, menu.getMenu());
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.ooo_msg_edit) {
                            listener.onEdit(message);
                        } else if (id == R.id.ooo_msg_delete) {
                            listener.onDelete(message);
                        }
                        return true;
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setPresence(PresenceInteractor.PresenceData presence) {
        this.presence = presence;
        updateSelection();
        notifyDataSetChanged();
    }

    void setItems(List<PresenceMessage> items) {
        this.items.clear();
        this.items.addAll(items);
        updateSelection();
        notifyDataSetChanged();
    }

    private void updateSelection() {
        if (presence == null) {
            selectedPosition = -1;
            return;
        }
        // A busy presence leaves every radio unchecked, which matches the disabled rows.
        if (presence.isBusy()) {
            selectedPosition = -1;
        } else if (selectedPosition < 0
                || selectedPosition >= items.size()
                || !isMatch2(items.get(selectedPosition))) {
            // Reached when the old row is out of range or no longer matches; the first matching
            // item wins, and the value stays -1 if none does.
            selectedPosition = -1;
            int index = 0;
            for (PresenceMessage item : items) {
                if (isMatch2(item)) {
                    selectedPosition = index;
                    break;
                }
                index++;
            }
        }
    }

    static class StatusViewHolder extends RecyclerView.ViewHolder {
        private View topBorder;
        private RadioButton radioButton;
        private MXPresenceImageView iconView;
        private TextView titleOnlyView;
        private TextView titleView;
        private TextView messageView;
        private ImageView actionView;

        public StatusViewHolder(View itemView) {
            super(itemView);
            topBorder = itemView.findViewById(R.id.presence_status_item_top_border);
            radioButton = itemView.findViewById(R.id.presence_status_item_radio_button);
            iconView = itemView.findViewById(R.id.presence_status_item_icon);
            titleOnlyView = itemView.findViewById(R.id.presence_status_item_title_only);
            titleView = itemView.findViewById(R.id.presence_status_item_title);
            messageView = itemView.findViewById(R.id.presence_status_item_msg);
            actionView = itemView.findViewById(R.id.presence_status_item_action);
        }
    }
}
